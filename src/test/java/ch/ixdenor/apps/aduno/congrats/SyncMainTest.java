/*
 * Checks that SyncMain reads birthdays from an .xls file and posts each one to a REST endpoint,
 * using a local HttpServer that records every request it gets. setUp starts the server and sends
 * System.out into a buffer. Each test then sets SyncMain's configuration as system properties and
 * checks the recorded requests or the captured output. tearDown puts System.out back, stops the
 * server and clears those properties.
 */
package ch.ixdenor.apps.aduno.congrats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class SyncMainTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The list is synchronized because the server's handler adds to it on the server's own threads
	 * while the test thread reads it.
	 */
	private final List<String> requests = Collections
			.synchronizedList(new ArrayList<String>());
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream systemOut = System.out;
	/**
	 * The reply status for every request; a test can set it before calling SyncMain, for example
	 * to 401.
	 */
	private int status = 200;
	private HttpServer server;
	private String baseUrl;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, so baseUrl is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Each entry is "path Authorization body". The "\A" delimiter makes Scanner return the
			// whole body as one token.
			requests.add(exchange.getRequestURI().getPath() + " "
					+ exchange.getRequestHeaders().getFirst("Authorization") + " "
					+ new Scanner(exchange.getRequestBody(), "UTF-8")
							.useDelimiter("\\A").next());
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		// Autoflush makes printed text reach the buffer at once, ready for the assertions.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void tearDown() {
		System.setOut(systemOut);
		server.stop(0);
		// Clearing these properties keeps one test's configuration from carrying over into the
		// next.
		for (String name : Arrays.asList("syncFile", "baseUrl", "username",
				"password")) {
			System.clearProperty(name);
		}
	}

	@Test
	public void mainSendsEachUserWithABirthdayOfTheFirstSheet()
			throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFCellStyle dateStyle = wb.createCellStyle();
		dateStyle.setDataFormat(wb.createDataFormat().getFormat("dd.mm.yyyy"));
		HSSFSheet sheet = wb.createSheet();
		// The title goes in row 0 and row 1 stays empty, so the table starts at row 2.
		sheet.createRow(0).createCell(0).setCellValue("Birthdays");
		String[][] rows = { { "Username", "Birthday" }, { " ", "1980-01-01" },
				{ "dave", "1.2.1980" }, { "alice", "1990-05-17" },
				{ "bob", "1985-12-01" } };
		for (int r = 0; r < rows.length; r++) {
			HSSFRow row = sheet.createRow(r + 2);
			row.createCell(0).setCellValue(rows[r][0]);
			HSSFCell cell = row.createCell(1);
			// Only values containing "-" become date cells with dateStyle. "1.2.1980" and
			// "Birthday" stay text cells.
			if (rows[r][1].contains("-")) {
				cell.setCellValue(date(rows[r][1]));
				cell.setCellStyle(dateStyle);
			} else {
				cell.setCellValue(rows[r][1]);
			}
		}
		File file = folder.newFile("birthdays.xls");
		try (FileOutputStream stream = new FileOutputStream(file)) {
			wb.write(stream);
		}
		System.setProperty("syncFile", file.getPath());
		System.setProperty("baseUrl", baseUrl);
		System.setProperty("username", "admin");
		System.setProperty("password", "secret");

		SyncMain.main(new String[0]);

		// The expected header is "Basic " followed by the Base64 of "admin:secret".
		String request = "/rest/congrats/1.0/fields/1/value.json Basic "
				+ Base64.getEncoder().encodeToString(
						"admin:secret".getBytes(StandardCharsets.UTF_8));
		// Only alice and bob are expected, in sheet order. The header row, the blank username and
		// dave's text date produce no request.
		assertEquals(Arrays.asList(request + " date=1990-05-17&username=alice",
				request + " date=1985-12-01&username=bob"), requests);
	}

	@Test
	public void mainWithoutSyncFileSaysSoAndSendsNothing() {
		System.setProperty("baseUrl", baseUrl);

		SyncMain.main(new String[0]);

		assertTrue(out.toString().contains("-DsyncFile"));
		assertEquals(0, requests.size());
	}

	@Test
	public void setBirthdayReportsARefusedRequest() throws Exception {
		status = 401;

		// The server replies 401 here, and the error message is expected to show the date as
		// "1990-05-17".
		SyncMain.setBirthday("alice", date("1990-05-17"), baseUrl + "/value.json",
				"admin", "wrong");

		assertTrue(out.toString().startsWith("Error import alice date:1990-05-17"));
	}

	private static Date date(String value) throws Exception {
		return new SimpleDateFormat(SyncMain.DATE_FORMAT).parse(value);
	}
}
