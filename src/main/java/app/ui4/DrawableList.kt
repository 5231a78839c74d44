/*
 * List of a container's children. add(element) casts each node to ViewDrawable and sets its parent
 * to the owner before storing it, so a node of any other type throws and is not stored.
 */
package app.ui4

class DrawableList(private val owner: ScrollableContainer) : ArrayList<DrawableNode>() {

    override fun add(element: DrawableNode): Boolean {
        element.let {
            it as ViewDrawable
            it.parent = owner
        }
        return super.add(element)
    }
}
