// Stand-in for Filament's gltfio (a renderer's glTF loader): an asset's entities and an animator
// that keeps the clip and time last applied. It poses nothing, as the stand-in draws nothing.
package com.google.android.filament.gltfio

class FilamentAsset(val root: Int, val entities: IntArray)

class Animator(private val names: List<String>) {
    private var appliedIndex = -1
    private var appliedSeconds = 0f

    val animationCount get() = names.size

    fun getAnimationName(index: Int) = names[index]

    fun applyAnimation(index: Int, seconds: Float) {
        appliedIndex = index
        appliedSeconds = seconds
    }

    /** The stand-in's models have no skins, so there are no bones to update. */
    fun updateBoneMatrices() {}
}
