package unnamed

/**
 * An entry of the home and tools menus: its icon, title, tool type, page route and Lottie file.
 */
class PenguinMenuItem(
    val iconRes: Int,
    val title: String,
    val type: Int,
    val path: String,
    val lottiePath: String
) {
    /** The scene_form value handed to the page. */
    var scene: String = title
    var isUnlocked = false
    var isMarked = false
    var isSelected = false
}
