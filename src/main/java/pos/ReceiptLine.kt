package pos

/** A piece of receipt text in one style: bold, and width and height multiples of a character cell. */
class TextRun(val text: String, val bold: Boolean, val widthScale: Int, val heightScale: Int)

/** One receipt line: its runs, its alignment (0 left, 1 centre, 2 right) and its height in pixels. */
class ReceiptLine(val runs: List<TextRun>, val align: Int, val height: Int)
