package shell.adb.console.app.buffer;

/** A connection's console text so far; readers lock the buffer to read data and length. */
public class TextBuffer
{
	public char[] data = new char[4096];
	public int length;

	public synchronized void append(String text)
	{
		if (length + text.length() > data.length)
			data = java.util.Arrays.copyOf(data, Math.max(2 * data.length, length + text.length()));

		text.getChars(0, text.length(), data, length);
		length += text.length();
	}
}
