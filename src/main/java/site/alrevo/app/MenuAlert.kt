package site.alrevo.app

/** A modal with a title, a message and a row of labelled buttons. */
class MenuAlert(
    val title: String,
    val message: String,
    val buttons: List<Pair<String, () -> Unit>>,
)
