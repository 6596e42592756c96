/*
 * Builds ANSI escape sequences for terminal text color and wraps strings in them. Each public
 * color constant joins the control sequence introducer, parameter 0, a semicolon, one SGR color
 * code and the final "m". Each helper passes one constant and its text to c, which appends the
 * reset sequence. Because every sequence starts with 0, applying a color clears whatever
 * attributes were set before it, so these helpers cannot stack a foreground and a background
 * color.
 */
package com.emc.brsue.raven.log

object AnsiColors {
  private val NORMAL = 0
  private val BRIGHT = 1
  /**
   * The escape character followed by "[", the ANSI control sequence introducer that opens every
   * sequence built below.
   */
  private val PREFIX = "\u001b["
  private val SUFFIX = "m"
  private val SEPARATOR = ';'
  private val FOREGROUNDRED = 31
  private val FOREGROUNDGREEN = 32
  private val FOREGROUNDYELLOW = 33
  private val FOREGROUNDBLUE = 34
  private val FOREGROUNDMAGENTA = 35
  private val FOREGROUNDCYAN = 36
  private val FOREGROUNDWHITE = 37
  private val BACKGROUNDRED = 41
  private val BACKGROUNDGREEN = 42
  private val BACKGROUNDYELLOW = 43
  private val BACKGROUNDBLUE = 44
  private val BACKGROUNDMAGENTA = 45
  private val BACKGROUNDCYAN = 46
  private val BACKGROUNDWHITE = 47
  // Bright colors
  private val BRIGHTRED = 91
  private val BRIGHTGREEN = 92
  private val BRIGHTYELLOW = 93
  private val BRIGHTBLUE = 94
  private val BRIGHTMAGENTA = 95
  private val BRIGHTCYAN = 96
  private val BRIGHTWHITE = 97

  // Foreground colors
  val RED = s"$PREFIX$NORMAL$SEPARATOR$FOREGROUNDRED$SUFFIX"
  val GREEN = s"$PREFIX$NORMAL$SEPARATOR$FOREGROUNDGREEN$SUFFIX"
  val YELLOW = s"$PREFIX$NORMAL$SEPARATOR$FOREGROUNDYELLOW$SUFFIX"
  val BLUE = s"$PREFIX$NORMAL$SEPARATOR$FOREGROUNDBLUE$SUFFIX"
  val MAGENTA = s"$PREFIX$NORMAL$SEPARATOR$FOREGROUNDMAGENTA$SUFFIX"
  val CYAN = s"$PREFIX$NORMAL$SEPARATOR$FOREGROUNDCYAN$SUFFIX"
  val WHITE = s"$PREFIX$NORMAL$SEPARATOR$FOREGROUNDWHITE$SUFFIX"

  // bright foreground colors
  val BRIGHT_RED = s"$PREFIX$NORMAL$SEPARATOR$BRIGHTRED$SUFFIX"
  val BRIGHT_GREEN = s"$PREFIX$NORMAL$SEPARATOR$BRIGHTGREEN$SUFFIX"
  val BRIGHT_YELLOW = s"$PREFIX$NORMAL$SEPARATOR$BRIGHTYELLOW$SUFFIX"
  val BRIGHT_BLUE = s"$PREFIX$NORMAL$SEPARATOR$BRIGHTBLUE$SUFFIX"
  val BRIGHT_MAGENTA = s"$PREFIX$NORMAL$SEPARATOR$BRIGHTMAGENTA$SUFFIX"
  val BRIGHT_CYAN = s"$PREFIX$NORMAL$SEPARATOR$BRIGHTCYAN$SUFFIX"
  val BRIGHT_WHITE = s"$PREFIX$NORMAL$SEPARATOR$BRIGHTWHITE$SUFFIX"

  // Background colors
  val BACKGROUND_RED = s"$PREFIX$NORMAL$SEPARATOR$BACKGROUNDRED$SUFFIX"
  val BACKGROUND_GREEN = s"$PREFIX$NORMAL$SEPARATOR$BACKGROUNDGREEN$SUFFIX"
  val BACKGROUND_YELLOW = s"$PREFIX$NORMAL$SEPARATOR$BACKGROUNDYELLOW$SUFFIX"
  val BACKGROUND_BLUE = s"$PREFIX$NORMAL$SEPARATOR$BACKGROUNDBLUE$SUFFIX"
  val BACKGROUND_MAGENTA = s"$PREFIX$NORMAL$SEPARATOR$BACKGROUNDMAGENTA$SUFFIX"
  val BACKGROUND_CYAN = s"$PREFIX$NORMAL$SEPARATOR$BACKGROUNDCYAN$SUFFIX"
  val BACKGROUND_WHITE = s"$PREFIX$NORMAL$SEPARATOR$BACKGROUNDWHITE$SUFFIX"

  // reset to terminal default colors
  val END_COLOR = s"$PREFIX$SUFFIX"

  /**
   * For example, red("x") gives ESC "[0;31mx" ESC "[m". Nesting loses the outer color: red("a" +
   * blue("b") + "c") leaves "c" in the default color, because the inner END_COLOR resets
   * everything. A null s is rendered as the text "null".
   */
  private def c(color: String, s: String) = s"$color$s$END_COLOR"

  // give strings any color
  def red(s: String) = c(RED, s)

  def green(s: String) = c(GREEN, s)

  def yellow(s: String) = c(YELLOW, s)

  def blue(s: String) = c(BLUE, s)

  def magenta(s: String) = c(MAGENTA, s)

  def cyan(s: String) = c(CYAN, s)

  def white(s: String) = c(WHITE, s)

  // give strings any "bright" color
  def brightRed(s: String) = c(BRIGHT_RED, s)

  def brightGreen(s: String) = c(BRIGHT_GREEN, s)

  def brightYellow(s: String) = c(BRIGHT_YELLOW, s)

  def brightBlue(s: String) = c(BRIGHT_BLUE, s)

  def brightMagenta(s: String) = c(BRIGHT_MAGENTA, s)

  def brightCyan(s: String) = c(BRIGHT_CYAN, s)

  def brightWhite(s: String) = c(BRIGHT_WHITE, s)

  // give strings any background color
  def backgroundRed(s: String) = c(BACKGROUND_RED, s)

  def backgroundGreen(s: String) = c(BACKGROUND_GREEN, s)

  def backgroundYellow(s: String) = c(BACKGROUND_YELLOW, s)

  def backgroundBlue(s: String) = c(BACKGROUND_BLUE, s)

  def backgroundMagenta(s: String) = c(BACKGROUND_MAGENTA, s)

  def backgroundCyan(s: String) = c(BACKGROUND_CYAN, s)

  def backgroundWhite(s: String) = c(BACKGROUND_WHITE, s)
}
