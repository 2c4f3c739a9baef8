package com.xj.anylogic.tests.connectivity;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.connectivity.TextFile;

/** TextFile: printing, appending, token and line reads, and the resource fallback of a read. */
class TextFileTest {

	private final ActiveObject owner = DatabaseTest.owner(false);

	@Test
	void printsAppendsAndReadsTokens(@TempDir Path dir) throws Exception {
		// The "sub" folder does not exist yet, so opening for writing must create it.
		String path = dir.resolve("sub/data.txt").toString();
		TextFile out = new TextFile(owner, "data", TextFile.WRITE, path, "UTF-8", new char[] { ';', '\n' });
		out.println("7;2,5;word");
		// This writes "42;true" and a line break.
		out.printf(Locale.ROOT, "%d;%s%n", 42, true);
		out.close();
		TextFile append = new TextFile(owner, "data", TextFile.WRITE_APPEND, path, "UTF-8", null);
		append.print("last line");
		append.close();
		// Two full lines, then "last line" appended without a line break.
		assertEquals(3, Files.readAllLines(Path.of(path)).size());

		TextFile in = new TextFile(owner, "data", TextFile.READ, path, "UTF-8", new char[] { ';', '\n' });
		assertEquals(0, in.getLineNumber());
		assertEquals(7, in.readInt());
		// The token "2,5" must read as 2.5.
		assertEquals(2.5, in.readDouble(), "decimal comma");
		assertEquals("word", in.readString());
		assertEquals(2, in.getLineNumber(), "line of the next token");
		assertEquals(42L, in.readLong());
		assertTrue(in.readBoolean());
		assertEquals("last line", in.readLine());
		assertFalse(in.canReadMore());
		assertThrows(RuntimeException.class, in::readString);
		assertThrows(UnsupportedOperationException.class, () -> in.print(1));
	}

	@Test
	void tokensSpanLinesWhenNewLineIsNoDelimiter(@TempDir Path dir) throws Exception {
		Path path = dir.resolve("t.txt");
		// Only ';' delimits here, so the first token is "a\nb" and the skipped one is "c\nx".
		Files.writeString(path, "a\nb;c\nx;12;z\n");
		TextFile in = new TextFile(owner, "t", TextFile.READ, path.toString(), "UTF-8", new char[] { ';' });
		assertEquals("a\nb", in.readString());
		assertEquals(1, in.skipTokens(1));
		assertEquals(12, in.readInt());
		RuntimeException e = assertThrows(RuntimeException.class, in::readInt);
		assertTrue(e.getMessage().contains(path.toFile().getAbsolutePath()), e.getMessage());
		// Reading "z" as an int must fail with the file's absolute path and its line.
		assertTrue(e.getMessage().endsWith("line 3)"), e.getMessage()); // z, the last token
	}

	@Test
	void readFallsBackToAResource() throws Exception {
		// The file goes into this test class's package folder on the classpath, so a missing path
		// can fall back to the resource "fallback.txt".
		File resource = new File(getClass().getResource("").toURI()).toPath().resolve("fallback.txt").toFile();
		Files.writeString(resource.toPath(), "from resource\n");
		try {
			TextFile in = new TextFile(owner, "fallback.txt", TextFile.READ, "no/such/fallback.txt", "UTF-8", null);
			assertEquals("from resource", in.readLine());
			in.close();
		} finally {
			// Deleted even on failure, so later runs do not find a stale resource.
			resource.delete();
		}
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> new TextFile(owner, "none.txt", TextFile.READ, "no/such/none.txt", "UTF-8", null));
		assertFalse(e.getMessage().contains("%s"), e.getMessage());
	}
}
