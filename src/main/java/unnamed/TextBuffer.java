package unnamed;

/**
 * Text that is built up and cut back in place, as the screens do with their messages.
 */
final class TextBuffer {
   private StringBuffer text;

   TextBuffer(int capacity) {
      this.text = new StringBuffer(capacity);
   }

   TextBuffer(String text) {
      this.text = new StringBuffer(text);
   }

   final int length() {
      return this.text.length();
   }

   /**
    * The character at index, or 0 past the end.
    */
   final char charAt(int index) {
      return index < this.text.length() ? this.text.charAt(index) : '\0';
   }

   final void setCharAt(int index, char c) {
      this.text.setCharAt(index, c);
   }

   final void setLength(int length) {
      this.text.setLength(length);
   }

   final TextBuffer append(String s) {
      this.text.append(s);
      return this;
   }

   final TextBuffer append(int n) {
      this.text.append(n);
      return this;
   }

   final TextBuffer append(char c) {
      this.text.append(c);
      return this;
   }

   final TextBuffer append(TextBuffer other) {
      this.text.append(other.text.toString());
      return this;
   }

   /**
    * A new buffer with the characters from start up to end.
    */
   final TextBuffer slice(int start, int end) {
      return new TextBuffer(this.text.toString().substring(start, end));
   }

   final TextBuffer copy() {
      return new TextBuffer(this.text.toString());
   }

   public final String toString() {
      return this.text.toString();
   }
}
