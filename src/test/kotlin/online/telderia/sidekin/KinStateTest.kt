/*
 * Checks that give raises a need but caps it at 1, sets the mood line and a bounce time, and that
 * happiness is the mean of the four needs.
 */
package online.telderia.sidekin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class KinStateTest {
    @Test
    fun giveCapsTheNeedAtOneSaysTheLineAndBounces() {
        val kin = KinState()
        // The starting needs 0.62, 0.48, 0.71 and 0.35 average to 0.54.
        assertEquals(0.54f, kin.happiness, 1e-6f)
        kin.give(Need.FED, 0.5f, "mmm!")
        assertEquals(1f, kin.values[Need.FED])
        assertEquals("mmm!", kin.mood)
        assertNotEquals(0L, kin.bounce)
        assertEquals((1f + 0.48f + 0.71f + 0.35f) / 4, kin.happiness, 1e-6f)
    }
}
