/*
 * Builds the Spring context from app.xml as Main does, with system properties that point both
 * output names at a temporary folder and set a size limit. It then checks the .ind text index and
 * the .bin files that IndexFileHelper writes. Each index entry must locate an exact byte copy of
 * its invoice inside a bin file. A separate test swaps XmlFileProcessor's private executor to
 * force two process calls to overlap.
 */
package com.valrolin.ondemand.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrolin.ondemand.main.Main;
import com.valrolin.ondemand.service.XmlFileProcessor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Runs IndexFileHelper from the app.xml context as Main builds it, with the output names pointed
 * at a temporary folder.
 */
public class IndexFileHelperTest {

	private static final File SAMPLE = new File("src/test/resources/factura.xml");
	/**
	 * Matches one index entry, including its leading newline, so that entries can follow the
	 * header back to back. The groups are folio, offset, length and bin file path.
	 */
	private static final Pattern ENTRY = Pattern.compile(
			"\nRFC:AAA010101AAA\nDATE:[^\n]+\nSERIE:A\nFOLIO:(\\d+)\nOFFSET:(\\d+)\nLENGTH:(\\d+)\nFILENAME:([^\n]+)");

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * System properties are global to the JVM, so each test's output settings would otherwise leak
	 * into the next test's context.
	 */
	@After
	public void clearSettings() {
		System.clearProperty("ondemand.file.idx.name");
		System.clearProperty("ondemand.file.bin.name");
		System.clearProperty("ondemand.file.size");
	}

	@Test
	public void workFileWritesOneEntryAndByteCopy() throws Exception {
		File out = temp.newFolder("out");
		try (ClassPathXmlApplicationContext context = context(out, "1048576")) {
			context.getBean(IndexFileHelper.class).work(SAMPLE);
		}
		File[] ind = out.listFiles((dir, name) -> name.endsWith(".ind"));
		File[] bin = out.listFiles((dir, name) -> name.endsWith(".bin"));
		assertEquals(1, ind.length);
		assertEquals(1, bin.length);
		String text = new String(Files.readAllBytes(ind[0].toPath()), StandardCharsets.US_ASCII);
		// A single invoice in a fresh bin starts at offset 0, and its length equals the sample's
		// size. Pattern.quote keeps separators or dots in the path from acting as regex syntax.
		assertTrue(text, text.matches("COMMENT: CFD 2.0 index\nRFC:AAA010101AAA\nDATE:[^\n]+ 2010\nSERIE:A\nFOLIO:1001\n"
				+ "OFFSET:0\nLENGTH:" + SAMPLE.length() + "\nFILENAME:" + Pattern.quote(bin[0].getPath()) + "\nEND"));
		assertArrayEquals(Files.readAllBytes(SAMPLE.toPath()), Files.readAllBytes(bin[0].toPath()));
	}

	@Test
	public void workFileWritesNothingForMissingOrInvalidFile() throws Exception {
		File out = temp.newFolder("out");
		File notXml = temp.newFile("notxml.xml");
		Files.write(notXml.toPath(), "not an invoice".getBytes());
		try (ClassPathXmlApplicationContext context = context(out, "1048576")) {
			IndexFileHelper helper = context.getBean(IndexFileHelper.class);
			helper.work(new File(temp.getRoot(), "missing.xml"));
			helper.work(notXml);
		}
		// An empty folder means neither input produced an index file or a bin file.
		assertEquals(0, out.list().length);
	}

	@Test
	public void workDirectoryStartsNewFilesAtTheSizeLimit() throws Exception {
		File in = temp.newFolder("in");
		File out = temp.newFolder("out");
		Map<String, File> invoices = new HashMap<>();
		// Changing the folio changes the file size, so the entries vary in length. With a 600 byte
		// limit, the test expects the work to spill into more than one index file.
		for (String folio : new String[] { "1", "22", "333", "4444", "55555" }) {
			invoices.put(folio, invoice(in, folio));
		}
		try (ClassPathXmlApplicationContext context = context(out, "600")) {
			context.getBean(IndexFileHelper.class).work(in.getPath() + File.separator);
		}
		assertTrue(checkIndexes(out, invoices) > 1);
	}

	@Test
	public void workDirectoryLeavesOutFilesThatFailToParse() throws Exception {
		File in = temp.newFolder("in");
		File out = temp.newFolder("out");
		Map<String, File> invoices = new HashMap<>();
		invoices.put("7", invoice(in, "7"));
		invoices.put("88", invoice(in, "88"));
		// A non-numeric folio, left out of the map. It would also fail ENTRY's \d+ if it were ever
		// indexed.
		invoice(in, "X9");
		Files.write(new File(in, "notxml.xml").toPath(), "not an invoice".getBytes());
		try (ClassPathXmlApplicationContext context = context(out, "1048576")) {
			context.getBean(IndexFileHelper.class).work(in.getPath() + File.separator);
		}
		// Both valid invoices fit under the 1 MiB limit, so they share one index file.
		assertEquals(1, checkIndexes(out, invoices));
	}

	@Test
	public void processKeepsConcurrentCallsApart() throws Exception {
		CountDownLatch bothSubmitted = new CountDownLatch(2);
		XmlFileProcessor processor = new XmlFileProcessor();
		Field executor = XmlFileProcessor.class.getDeclaredField("executor");
		executor.setAccessible(true);
		// Each call's submit waits for the other's, so the two calls overlap.
		executor.set(processor, new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
			@Override
			public void execute(Runnable command) {
				bothSubmitted.countDown();
				try {
					// Without a timeout, if the calls ran one after the other, the first call
					// would block here forever. Daemon threads and the timed join turn that hang
					// into a test failure.
					bothSubmitted.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				super.execute(command);
			}
		});
		Thread[] calls = new Thread[2];
		for (int i = 0; i < calls.length; i++) {
			// Each call gets its own bin path, so the outputs cannot collide.
			String bin = new File(temp.getRoot(), i + ".bin").getPath();
			calls[i] = new Thread(() -> processor.process(Arrays.asList(SAMPLE.getPath()), bin));
			calls[i].setDaemon(true);
			calls[i].start();
		}
		for (Thread call : calls) {
			call.join(10000);
			assertFalse(call.isAlive());
		}
	}

	private ClassPathXmlApplicationContext context(File out, String size) {
		System.setProperty("ondemand.file.idx.name", out.getPath() + File.separator);
		System.setProperty("ondemand.file.bin.name", out.getPath() + File.separator);
		System.setProperty("ondemand.file.size", size);
		// Main.class makes app.xml resolve relative to Main's package on the classpath.
		return new ClassPathXmlApplicationContext("app.xml", Main.class);
	}

	/** Writes the sample invoice under another folio. */
	private File invoice(File dir, String folio) throws Exception {
		String xml = new String(Files.readAllBytes(SAMPLE.toPath()), StandardCharsets.UTF_8);
		File file = new File(dir, folio + ".xml");
		// For example, folio "22" writes 22.xml, which is two bytes shorter than the sample's
		// folio="1001".
		Files.write(file.toPath(), xml.replace("folio=\"1001\"", "folio=\"" + folio + "\"").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Checks that every index file has the header, its entries and the end marker, and that each
	 * entry locates exactly its invoice in its bin file; every invoice is indexed once.
	 * @return the number of index files
	 */
	private int checkIndexes(File out, Map<String, File> invoices) throws Exception {
		File[] ind = out.listFiles((dir, name) -> name.endsWith(".ind"));
		int entries = 0;
		for (File idx : ind) {
			String text = new String(Files.readAllBytes(idx.toPath()), StandardCharsets.US_ASCII);
			// The whole file must be the header, one or more entries, and END, with no trailing
			// newline.
			assertTrue(text, text.matches("COMMENT: CFD 2.0 index(" + ENTRY.pattern() + ")+\nEND"));
			Matcher entry = ENTRY.matcher(text);
			while (entry.find()) {
				byte[] bin = Files.readAllBytes(new File(entry.group(4)).toPath());
				int offset = Integer.parseInt(entry.group(2));
				int length = Integer.parseInt(entry.group(3));
				// remove returns null for an unknown or repeated folio, and the following read
				// then throws, so each invoice can match only once.
				byte[] expected = Files.readAllBytes(invoices.remove(entry.group(1)).toPath());
				assertArrayEquals(expected, Arrays.copyOfRange(bin, offset, offset + length));
				entries++;
			}
		}
		assertTrue(invoices.toString(), invoices.isEmpty());
		// Every other file in the folder counts as a companion, so there must be exactly as many
		// bin files as index files.
		assertEquals(ind.length, out.list().length - ind.length);
		return ind.length;
	}
}
