/**
 * A fixed-width font: every character is charWidth pixels wide and every line lineHeight high.
 */
final class Font2 {

    int charWidth;
    int lineHeight;

    Font2(int charWidth, int lineHeight) {
        this.charWidth = charWidth;
        this.lineHeight = lineHeight;
    }

    final int lineHeight() {
        return lineHeight;
    }

    /**
     * Breaks text into lines of at most width pixels, at spaces and newlines, and inside a word
     * only when the word alone is wider than a line. Returns {the text's chars, line ends}: line i
     * ends before index [1][i] of [0], so [1].length is the number of lines.
     */
    final char[][] wrap(String text, int width) {
        char[] chars = text.toCharArray();
        // At least one char per line, so a width below charWidth still moves forward. For example,
        // width 228 with charWidth 6 gives 38.
        int perLine = Math.max(1, width / charWidth);
        // There is at most one line per char. The ends are kept as chars, so indexes above 65535
        // wrap.
        char[] ends = new char[chars.length + 1];
        int count = 0;
        int start = 0;
        while (start < chars.length) {
            int end = start;
            int lastSpace = -1;
            while (end < chars.length && chars[end] != '\n' && end - start < perLine) {
                if (chars[end] == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // Back up to the last space only when the line stopped inside a word. lastSpace >
            // start lets a word longer than a line be cut at perLine.
            if (end < chars.length && chars[end] != '\n' && chars[end] != ' ' && lastSpace > start) {
                end = lastSpace;
            }
            ends[count++] = (char) end;
            start = end;
            // Skips the single space or newline at the break. The previous line's end still points
            // at it, which is why page trims each line.
            if (start < chars.length && (chars[start] == ' ' || chars[start] == '\n')) {
                start++;
            }
        }
        char[] lineEnds = new char[count];
        System.arraycopy(ends, 0, lineEnds, 0, count);
        return new char[][] {chars, lineEnds};
    }
}
