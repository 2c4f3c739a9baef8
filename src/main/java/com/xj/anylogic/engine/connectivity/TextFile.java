package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.OwnerRestorable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Text file supposed for reading and writing files; a file opened for reading
 * that is not found at the given path is resolved as a resource.
 */
public class TextFile implements OwnerRestorable, Serializable{
	/**
	 * Possible mode of working with text file, which allows to read only. <br>
	 */
	public final static int READ = 1;
	
	
	/**
	 * Possible mode of working with text file, which allows to rewrite file. If file doesn't exist, it will be created. <br>
	 */
	public final static int WRITE = 2;
	
	
	/**
	 * Possible mode of working with text file, which allows to write data to end of file. If file doesn't exist, it will be created. <br>
	 */
	public final static int WRITE_APPEND = 3;

	private static final long serialVersionUID = -4995744404554921461L;
	
	
	private transient Presentable owner;               //Not serialized; set again via restoreOwner
	private transient LineNumberReader reader = null;
	private transient String bufferedLine = null;      //Buffer for one more line after 'reader'
	private transient PrintWriter writer = null;
	private final char[] delimiters;
	private final boolean lineBased;
	private final boolean trimTokens;
	private final String charsetName;
	private final String resourceName;
	private int mode;
	private File file;                   //Input/output file
	private URL url;                     //Alternative input file
	private transient String description = null; //Cached description of this text file
	
	public TextFile(Presentable owner, String resourceName, int mode, String pathToFile, String charsetName, char[] tokenDelimiters){
		this(owner, resourceName, mode, pathToFile, null, charsetName, tokenDelimiters);
	}
		
	public TextFile(Presentable owner, String resourceName, URL path, String charsetName, char[] tokenDelimiters){
		this(owner, resourceName, READ, null, path, charsetName, tokenDelimiters);
	}		
	
	/**
	 * Both public constructors funnel here; the owner is checked before anything else because
	 * configure may need it to resolve a resource.
	 */
	private TextFile(Presentable owner, String resourceName, int mode, String pathToFile, URL path, String charsetName, char[] tokenDelimiters){
		if(owner == null){
			IllegalArgumentException e = new IllegalArgumentException(Messages.NULL_OWNER);
			throw EngineHelpers.removeTopStackFrame(e);
		}
		this.owner = owner;
		// Presentation mode 1 is refused outright; the exception keeps only the caller's last
		// frame.
		if(owner.getPresentation() != null && owner.getPresentation().getMode() == 1){
			RuntimeException e = new RuntimeException(Messages.TEXT_FILE_PRESENTATION_MODE);
			throw EngineHelpers.keepLastStackFrame(e);
		}
		this.charsetName = charsetName == null ? Charset.defaultCharset().name() : charsetName;
		this.resourceName = resourceName;
		// With no path and no URL the mode is stored unchecked and nothing is opened, so the file
		// can be set later via setFile or setURL.
		if((pathToFile == null || pathToFile.length() <= 0) && path == null)
			this.mode = mode;
		else
			configure(pathToFile, path, mode);
		// A null delimiter array becomes empty, so every token then runs to the end of the
		// buffered text.
		delimiters = tokenDelimiters == null ? new char[0] : tokenDelimiters;
		boolean hasNewLine = false;
		boolean hasSpace = false;
		for(char c: this.delimiters){
			if(c == '\n')
				hasNewLine = true;
			else if(c == ' ')
				hasSpace = true;
		}
		// If newline is not a delimiter, the tokenizer works across lines: the buffer may hold
		// several lines joined by '\n'.
		lineBased = !hasNewLine;
		// Spaces around tokens are trimmed only when space is not itself a delimiter.
		trimTokens = !hasSpace;
	}

	/**
	 * Implements {@link com.xj.anylogic.engine.internal.support.OwnerRestorable#restoreOwner(Object)}. 
	 * @param obj Candidate for new owner of this text file.
	 */
	@Override
	public void restoreOwner(Object obj){
		// Anything that is not a Presentable is ignored and the previous owner stays.
		if(obj instanceof Presentable)
			owner = (Presentable)obj;
	}
	
	/**
	 * Sets file or URL and mode; closes opened streams if any of them changed.
	 */
	private void configure(String pathToFile, URL path, int mode){
		// The cached description includes file and mode, so it must be rebuilt after any change.
		description = null;                       //Cleanup description
		if(mode != READ && mode != WRITE && mode != WRITE_APPEND)
			throw new IllegalArgumentException(Messages.INVALID_FILE_MODE);
		File oldFile = file;                      //Save old data
		URL oldUrl = url;
		int oldMode = this.mode;
		this.mode = mode;
		boolean readMode = mode == READ;//Set new data
		if(pathToFile != null){                   //Use file name instead of URL
			assert path == null;
			URL newUrl = null;                    //Set by default, but resolveResource may set good value
			File newFile = new File(pathToFile);
			// Only reads fall back to resource lookup; writes create the file at the given path
			// instead.
			if(readMode && !newFile.exists()){    //Not found at specified path: try to resolve
				Object obj = EngineHelpers.resolveResource(owner, resourceName, pathToFile);
				if(obj == null)
					throw new IllegalArgumentException(String.format(Messages.FILE_NOT_FOUND, pathToFile));
				// The resolver may return a File or a URL; exactly one of the two fields ends up
				// non-null.
				newFile = obj instanceof File ? (File)obj : null;
				newUrl = obj instanceof URL ? (URL)obj : null;
			}
			file = newFile;
			url = newUrl;
		}else if(path != null){
			if(!readMode)
				throw new IllegalArgumentException(Messages.URL_NOT_WRITABLE);
			file = null;
			url = path;
		}else
			throw new IllegalArgumentException(Messages.NO_FILE_OR_URL);
		// Open streams are closed only when the file, URL or mode actually changed and something
		// was configured before.
		if(((oldFile != null ? !oldFile.equals(file) : file != null) ||
			(oldUrl != null ? !oldUrl.equals(url) : url != null) ||
			oldMode != this.mode) &&
			(oldFile != null || oldUrl != null))   //File or mode changed
			close();
	}
	
	private void ensureOpen(boolean forReading){
		openStream(forReading, false);
	}
	
	/**
	 * nullBufferMeansEof set means hitting end of file leaves the buffer null instead of throwing.
	 */
	private void openStream(boolean forReading, boolean nullBufferMeansEof){
		// Reading is allowed only in READ mode and writing only in the two write modes.
		if(forReading != (mode == READ))
			throw new UnsupportedOperationException(forReading ? Messages.READ_NOT_ALLOWED : Messages.WRITE_NOT_ALLOWED);
		if(forReading){
			// An open reader only needs its one-line look-ahead buffer refilled.
			if(reader != null){               //Check buffer
				fillBuffer(nullBufferMeansEof);
				return;
			}
		}else{
			if(writer != null)
				return;
		}
		try{
			if(forReading){                   //Open reader
				reader = new LineNumberReader(new InputStreamReader(file != null ? new FileInputStream(file) : url.openStream(), charsetName));
				fillBuffer(nullBufferMeansEof);
			}else{                            //Open writer
				assert file != null;
				File parent = file.getParentFile();
				// Missing parent directories are created so writing to a new nested path works.
				if(parent != null && !parent.exists())
					parent.mkdirs();
				// The second argument appends in WRITE_APPEND mode and truncates in WRITE mode.
				FileOutputStream stream = new FileOutputStream(file, mode == WRITE_APPEND);
				// Auto-flush is off, so written text reaches the file only on close or when the
				// buffer fills.
				writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(stream, charsetName)), false);
			}
		}catch(IOException e){
			throw new RuntimeException(String.format(Messages.OPEN_ERROR, e.getMessage()), e);
		}
	}
	
	private void fillBuffer(boolean nullLineMeansEof){
		try{
			// One line is always read ahead so canReadMore can answer without consuming data.
			if(bufferedLine == null){         //Read one line in advance to check end of file
				bufferedLine = reader.readLine();
				if(bufferedLine == null){     //EOF: throw exception if next line expected
					if(!nullLineMeansEof)
						throw new RuntimeException(Messages.END_OF_FILE);
					return;
				}
			}
			// When not line based, lines are joined until one contains a delimiter, so a token may
			// span lines; for example, with delimiter ';' the lines "a" and "b;c" become "a\nb;c".
			if(lineBased && indexOfDelimiter(bufferedLine) < 0){ //Single line doesn't contain delimiter so read more lines until delimiter encountered
				StringBuilder content;        //Prepare content of buffer
				String nextLine;
				content = new StringBuilder(bufferedLine);
				while((nextLine = reader.readLine()) != null){
					content.append('\n').append(nextLine);
					if(indexOfDelimiter(nextLine) >= 0)
						break;
				}
				bufferedLine = content.toString();
			}
		}catch(IOException e){
			throw new RuntimeException(String.format(Messages.READ_ERROR, e.getMessage()), e);
		}
	}
	
	/**
	 * Returns the lowest index of any delimiter at or after startIndex, or -1; with delimiters
	 * ",;" and "a;b,c" it returns 1.
	 */
	private int indexOfDelimiter(String s, int startIndex){
		int index = Integer.MAX_VALUE;
		int i;
		for(char c: delimiters)
			if((i = s.indexOf(c, startIndex)) >= 0 && i < index)
				index = i;
		return index < Integer.MAX_VALUE ? index : -1;
	}
	
	private int indexOfDelimiter(String s){
		return indexOfDelimiter(s, 0);
	}
	
	/**
	 * Closes file if it was opened. Later file will be reopened on actual access.
	 */
	public void close(){
		try{
			if(reader != null)
				reader.close();
			if(writer != null)
				writer.close();
		}catch(IOException e){
			// All three fields are reset in finally, so even after a failed close the next access
			// reopens from scratch.
			throw new RuntimeException(Messages.CLOSE_ERROR);
		}finally{
			reader = null;
			writer = null;
			bufferedLine = null;
		}
	}
	
	/**
	 * Sets new file with new mode.
	 * @param path Path to file
	 * @param mode Access mode
	 */
	public void setFile(String path, int mode){
		configure(path, null, mode);
	}
	
	/**
	 * Sets new URL for this file input.
	 * @param path URL to read from
	 */
	public void setURL(URL path){
		configure(null, path, READ);
	}

	/**
	 * Sets new file access mode.
	 * @param mode New mode
	 */
	public void setMode(int mode){
		// The file is re-passed by absolute path, so in READ mode a missing file is resolved as a
		// resource again.
		if(mode != this.mode)
			configure(file != null ? file.getAbsolutePath() : null, url, mode);
	}
	
	//Output methods //////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Prints text representation of passed value.
	 * @param x Value to write
	 */
	public void print(boolean x){
		openStream(false, false);
		writer.print(x);
	}
	
	/**
	 * Prints single character.
	 * @param x Value to write
	 */
	public void print(char x){
		openStream(false, false);
		writer.print(x);
	}
	
	/**
	 * Prints character sequence.
	 * @param x Value to write
	 */
	public void print(char[] x){
		openStream(false, false);
		writer.print(x);
	}
	
	/**
	 * Prints double.
	 * @param x Value to write
	 */
	public void print(double x){
		openStream(false, false);
		writer.print(x);
	}
	
	/**
	 * Prints float.
	 * @param x Value to write
	 */
	public void print(float x){
		openStream(false, false);
		writer.print(x);
	}
	
	/**
	 * Prints int.
	 * @param x Value to write
	 */
	public void print(int x){
		openStream(false, false);
		writer.print(x);
	}
	
	/**
	 * Prints long.
	 * @param x Value to write
	 */
	public void print(long x){
		openStream(false, false);
		writer.print(x);
	}
	
	/**
	 * Prints object.
	 * @param x Value to write
	 */
	public void print(Object x){
		openStream(false, false);
		writer.print(x);
	}
	
	/**
	 * Prints string.
	 * @param x Value to write
	 */
	public void print(String x){
		openStream(false, false);
		writer.print(x);
	}
	
	/**
	 * Prints end of line.
	 */
	public void println(){
		openStream(false, false);
		writer.println();
	}
	
	/**
	 * Prints text representation of passed value followed by end of line.
	 * @param x Value to write
	 */
	public void println(boolean x){
		openStream(false, false);
		writer.println(x);
	}
	
	/**
	 * Prints single character followed by end of line.
	 * @param x Value to write
	 */
	public void println(char x){
		openStream(false, false);
		writer.println(x);
	}
	
	/**
	 * Prints character sequence followed by end of line.
	 * @param x Value to write
	 */
	public void println(char[] x){
		openStream(false, false);
		writer.println(x);
	}
	
	/**
	 * Prints double followed by end of line.
	 * @param x Value to write
	 */
	public void println(double x){
		openStream(false, false);
		writer.println(x);
	}
	
	/**
	 * Prints float followed by end of line.
	 * @param x Value to write
	 */
	public void println(float x){
		openStream(false, false);
		writer.println(x);
	}
	
	/**
	 * Prints int followed by end of line.
	 * @param x Value to write
	 */
	public void println(int x){
		openStream(false, false);
		writer.println(x);
	}
	
	/**
	 * Prints long followed by end of line.
	 * @param x Value to write
	 */
	public void println(long x){
		openStream(false, false);
		writer.println(x);
	}
	
	/**
	 * Prints object followed by end of line.
	 * @param x Value to write
	 */
	public void println(Object x){
		openStream(false, false);
		writer.println(x);
	}
	
	/**
	 * Prints string followed by end of line.
	 * @param x Value to write
	 */
	public void println(String x){
		openStream(false, false);
		writer.println(x);
	}
	
	/**
	 * Prints string formatted using passed format and locale.
	 * @param l Locale
	 * @param format Format
	 * @param args Arguments
	 */
	public void printf(Locale l, String format, Object... args){
		openStream(false, false);
		writer.printf(l, format, args);
	}
	
	/**
	 * Prints string formatted using passed format.
	 * @param format Format
	 * @param args Arguments
	 */
	public void printf(String format, Object... args){
		openStream(false, false);
		writer.printf(format, args);
	}
	
	//Input methods ///////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns line number for next token accessed via read method.
	 * @return Line number of next line, 0 if file isn't opened yet or -1 at end of file.
	 */
	public int getLineNumber(){
		if(mode != READ)
			throw new UnsupportedOperationException(Messages.LINE_NUMBER_NOT_IN_READ_MODE);
		// A 0 result means nothing has been read yet; the file is not opened by this call.
		if(reader == null)
			return 0;
		openStream(true, true);
		return bufferedLine != null ? bufferedLineNumber() : -1;
	}
	
	/**
	 * The reader counts lines already pulled into the buffer; subtracting the joined newlines
	 * gives the line where the buffered text starts (reader at 5 with a buffer "x\ny" gives 4),
	 * or with an empty buffer the line read last. Nothing more is read.
	 */
	private int bufferedLineNumber(){
		int c = 0;
		for(int i = 0; bufferedLine != null && i < bufferedLine.length(); i++)
			if(bufferedLine.charAt(i) == '\n')
				c++;
		return reader.getLineNumber() - c;
	}
	
	/**
	 * Check whether there is some data to read from file.
	 * @return true in case there is more data to read, otw false
	 */
	public boolean canReadMore(){
		openStream(true, true);
		return bufferedLine != null;
	}
	
	/**
	 * Reads line from file ignoring delimiters defined as tokens.
	 * @return Line just read or null if EOF is reached
	 */
	public String readLine(){
		String r;
		openStream(true, true);
		if(bufferedLine == null)
			return null;
		// In line-based mode the buffer may still hold several lines, so only the first is
		// returned.
		if(lineBased){                       //Buffer may hold several lines
			int i;
			if((i = bufferedLine.indexOf('\n')) >= 0){
				r = bufferedLine.substring(0, i);
				// A trailing '\n' with nothing after it leaves the buffer null, so the next call
				// reads a new line.
				bufferedLine = i < bufferedLine.length() - 1 ? bufferedLine.substring(i+1) : null;
			}else{
				r = bufferedLine;
				bufferedLine = null;
			}
		}else{
			r = bufferedLine;
			bufferedLine = null;
		}
		return r;
	}		
	
	/**
	 * Reads boolean value from file.
	 * @return Boolean value
	 */
	public boolean readBoolean(){
		openStream(true, false);
		String s = takeToken();
		if(trimTokens)
			s = trimSpaces(s);
		// Quoted forms such as "\"TRUE\"" are also accepted, case-insensitively.
		if(s.equalsIgnoreCase("true") || s.equalsIgnoreCase("\"true\""))
			return true;
		if(s.equalsIgnoreCase("false") || s.equalsIgnoreCase("\"false\""))
			return false;
		throw newError(String.format(Messages.NOT_A_BOOLEAN, s));
	}
		
	/**
	 * Reads byte value from file.
	 * @return Byte value
	 */
	public byte readByte(){
		openStream(true, false);
		String s = takeToken();
		if(trimTokens)
			s = trimSpaces(s);
		try{
			return Byte.parseByte(s);
		}catch(NumberFormatException e){
			throw newError(String.format(Messages.NOT_A_BYTE, s));
		}
	}
	
	/**
	 * Reads short value from file.
	 * @return short value
	 */
	public short readShort(){
		openStream(true, false);
		String s = takeToken();
		if(trimTokens)
			s = trimSpaces(s);
		try{
			return Short.parseShort(s);
		}catch(NumberFormatException e){
			throw newError(String.format(Messages.NOT_A_SHORT, s));
		}
	}
	
	/**
	 * Reads one character from file.
	 * @return Character
	 */
	public char readChar(){
		openStream(true, false);
		String s = takeToken();
		// A token made only of spaces yields its first space instead of failing.
		if(trimTokens && s.length() > 1){
			String nTrimmed = trimSpaces(s);  //Leading/trailing spaces
			if(nTrimmed.length() == 0)        //String contains spaces only: just take first symbol
				return s.charAt(0);
			s = nTrimmed;
		}
		if(s.length() != 1)
			throw newError(String.format(Messages.NOT_A_CHAR, s));
		return s.charAt(0);
	}
	
	/**
	 * Reads int value from file.
	 * @return Integer value
	 */
	public int readInt(){
		openStream(true, false);
		String s = takeToken();
		if(trimTokens)
			s = trimSpaces(s);
		try{
			return Integer.parseInt(s);
		}catch(NumberFormatException e){
			throw newError(String.format(Messages.NOT_AN_INT, s));
		}
	}
	
	/**
	 * Reads long value from file.
	 * @return Long value
	 */
	public long readLong(){
		openStream(true, false);
		String s = takeToken();
		if(trimTokens)
			s = trimSpaces(s);
		try{
			return Long.parseLong(s);
		}catch(NumberFormatException e){
			throw newError(String.format(Messages.NOT_A_LONG, s));
		}
	}
		
	/**
	 * Reads float value from file.
	 * @return Float-point value
	 */
	public float readFloat(){
		openStream(true, false);
		String s = takeToken();
		if(trimTokens)
			s = trimSpaces(s);
		try{
			return Float.parseFloat(s);
		}catch(NumberFormatException e){
			try{
				// A comma decimal separator is retried as a dot, so "1,5" reads as 1.5.
				return Float.parseFloat(s.replace(',', '.'));
			}catch(NumberFormatException e1){
				throw newError(String.format(Messages.NOT_A_FLOAT, s));				
			}
		}
	}
	
	/**
	 * Reads double value from file.
	 * @return Double-precision float-point value
	 */
	public double readDouble(){
		openStream(true, false);
		String s = takeToken();
		if(trimTokens)
			s = trimSpaces(s);
		try{
			return Double.parseDouble(s);
		}catch(NumberFormatException e){
			try{
				return Double.parseDouble(s.replace(',', '.'));
			}catch(NumberFormatException e1){
				throw newError(String.format(Messages.NOT_A_DOUBLE, s));
			}
		}
	}

	/**
	 * Only the ' ' character is trimmed, unlike String.trim which also removes tabs and other
	 * control characters.
	 */
	private static String trimSpaces(String s){
		int p = 0;
		int l = s.length();
		while(p < l && s.charAt(p) == ' ')
			p++;
		while(p < l && s.charAt(l-1) == ' ')
			l--;
		return s.substring(p, l);
	}
	
	/**
	 * Reads string.
	 * @return String; never returns null
	 */
	public String readString(){
		openStream(true, false);
		return takeToken();
	}
	
	/**
	 * Skips specified number of characters including delimiters.
	 * @param count Number of characters to skip
	 * @return Number of skipped characters which may be less than specified
	 */
	public long skipChars(long count){
		if(count < 0)
			throw new IllegalArgumentException(Messages.NEGATIVE_CHAR_COUNT);
		openStream(true, false);
		// After openStream(true, false) the buffer is non-null, since an empty file throws end of
		// file.
		if(count < bufferedLine.length())
			bufferedLine = bufferedLine.substring((int)count);
		else if(count == bufferedLine.length())
			bufferedLine = null;
		else{
			long n = count - bufferedLine.length();
			count = bufferedLine.length();
			bufferedLine = null;
			try{
				// The remaining skip goes straight to the reader; Reader.skip may skip fewer
				// characters at end of stream.
				count += reader.skip(n);
			}catch(IOException e){
				throw newError(String.format(Messages.SKIP_ERROR, e.getMessage()));
			}
		}
		return count;
	}
	
	/**
	 * Skips specified number of tokens excluding delimiters.
	 * @param count Number of tokens to skip
	 * @return Actual number of skipped tokens
	 */
	public int skipTokens(int count){
		if(count < 0)
			throw new IllegalArgumentException(Messages.NEGATIVE_TOKEN_COUNT);
		if(count == 0)
			return 0;
		int read = 0;                   //Number of skipped tokens
		openStream(true, false);
		int i = -1;                               //Index of next delimiter in buffered line
		do{
			if((i = indexOfDelimiter(bufferedLine, i + 1)) >= 0)
				read++;
		}while(i >= 0 && read < count);       //Proceed until no more delimiters or enough tokens skipped
		// Without line mode the end of the buffer counts as the end of one more token.
		if(read < count && !lineBased){       //Single token delimited with end of line in case of non-line based tokenizer
			bufferedLine = null;
			read++;
		}else                                 //Crop non-skipped part from buffered line
			bufferedLine = i >= 0 ? bufferedLine.substring(i + 1) : null;
		if(read == count)
			return read;
		String s = null;
		while(read < count){
			try{
				s = reader.readLine();
			}catch(IOException e){
				return read;
			}
			if(s == null)
				return read;                 //Actual number of skipped tokens
			i = -1;
			do{
				if((i = indexOfDelimiter(s, i + 1)) >= 0)
					read++;
			}while(i >= 0 && read < count);
			if(read < count && !lineBased)
				read++;
		}
		// i is -1 when the last line had no delimiter left after the needed tokens, so the buffer
		// is cleared.
		bufferedLine = i >= 0 ? s.substring(i + 1) : null;
		return read;
	}
                  
	private RuntimeException newError(String msg){
		// The line of the bad token just taken; getLineNumber would read ahead to the next token.
		RuntimeException r = new RuntimeException(String.format(Messages.TEXT_FILE_ERROR_FORMAT, msg, file != null ? Messages.FILE_PREFIX + file.getAbsolutePath() : Messages.URL_PREFIX + url.toExternalForm(), bufferedLineNumber()));
		StackTraceElement[] stack = r.getStackTrace();
		if(stack.length > 0){
			// The frame of newError itself is dropped so traces start at the read method.
			StackTraceElement[] noLast = new StackTraceElement[stack.length - 1];
			System.arraycopy(stack, 1, noLast, 0, noLast.length);
			r.setStackTrace(noLast);
		}
		return r;                             //NOTE: stack frame of this method is removed
	}
	
	/**
	 * The delimiter is consumed and not returned; a buffer without a delimiter is taken whole and
	 * cleared.
	 */
	private String takeToken(){
		String r;
		int i = indexOfDelimiter(bufferedLine);
		if(i >= 0){
			r = bufferedLine.substring(0, i);
			bufferedLine = bufferedLine.substring(i+1);
		}else{
			r = bufferedLine;
			bufferedLine = null;
		}
		return r;
	}
	
	/**
	 * Returns well-formatted description of this text file.
	 * @return Informal description of text file
	 */
	public String toString(){
		if(description == null){
			StringBuilder r = new StringBuilder(Messages.TEXT_FILE_DESCRIPTION);
			if(url != null)
				r.append(Messages.URL_PREFIX).append(url);
			else
				r.append(Messages.FILE_PREFIX).append(file);
			r.append(EngineHelpers.lineSeparator);
			r.append(Messages.MODE_LABEL);
			r.append(mode == READ ? Messages.MODE_READ : (mode == WRITE ? Messages.MODE_WRITE : Messages.MODE_WRITE_APPEND));
			r.append(EngineHelpers.lineSeparator);
			r.append(Messages.CHARSET_LABEL);
			r.append(charsetName);
			// The line number is frozen in the cached text until configure clears the cache.
			if(reader != null)
				r.append(EngineHelpers.lineSeparator).append(Messages.LINE_LABEL).append(reader.getLineNumber());
			description = r.toString();
		}
		return description;
	}	
}
