/*
 * Whether an asset is an image or a video.
 */
package texture.render

enum class MediaType {
    image,
    video
}
