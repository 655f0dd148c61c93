/*
 * Reads the first sheet of an .xls workbook and, for each row whose column A holds a non-blank
 * string and column B a date-formatted number, POSTs that name and the date as yyyy-MM-dd to a
 * REST endpoint using Basic authentication. main reads all settings from system properties, builds
 * the endpoint from baseUrl and fieldId (default "1"), then hands each row to importRow, which
 * filters it and calls setBirthday. Network errors are caught per row, so one failed POST does not
 * stop the remaining rows.
 */
package ch.ixdenor.apps.aduno.congrats;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class SyncMain {

	public static final String DATE_FORMAT = "yyyy-MM-dd";

	public static void main(String[] args) {
		String file = System.getProperty("syncFile");
		String baseUrl = System.getProperty("baseUrl");
		String username = System.getProperty("username");
		String password = System.getProperty("password");
		String fieldId = System.getProperty("fieldId");

		if (StringUtils.isEmpty(fieldId)) {
			fieldId = "1";
		}

		if (StringUtils.isEmpty(file)) {
			System.out.println("PLease specify a file with -DsyncFile");
			return;
		}

		if (StringUtils.isEmpty(baseUrl)) {
			System.out.println("PLease specify a baseUrl with -DbaseUrl");
			return;
		}

		if (StringUtils.isEmpty(username)) {
			System.out.println("PLease specify a username with -Dusername");
			return;
		}

		if (StringUtils.isEmpty(password)) {
			System.out.println("PLease specify a password with -Dpassword");
			return;
		}

		String endpoint = baseUrl + "/rest/congrats/1.0/fields/" + fieldId
				+ "/value.json";

		System.out.println("Endpoint :" + endpoint);

		try {

			POIFSFileSystem fs = new POIFSFileSystem(
					new FileInputStream(file));
			HSSFWorkbook wb = new HSSFWorkbook(fs);
			HSSFSheet sheet = wb.getSheetAt(0);
			// getLastRowNum is zero-based, so a sheet whose last row index is 4 yields 5 rows.
			int rows = sheet.getLastRowNum() + 1;

			int cols = 0;
			int cells = 0;

			// Visits at least ten row indexes, or every row if there are more, keeping the largest
			// physical cell count; getRow returns null for rows never written, hence the check.
			for (int i = 0; i < 10 || i < rows; i++) {
				HSSFRow row = sheet.getRow(i);
				if (row != null) {
					cells = sheet.getRow(i).getPhysicalNumberOfCells();
					if (cells > cols)
						cols = cells;
				}
			}

			// A header row is passed too; importRow skips it because its column B is not a date
			// cell.
			for (int r = 0; r < rows; r++) {
				HSSFRow row = sheet.getRow(r);
				importRow(row, endpoint, username, password);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void importRow(HSSFRow row, String endpoint,
			String username, String password) {

		if (row != null) {
			HSSFCell userNameCell = row.getCell(0);
			HSSFCell birthDayCell = row.getCell(1);

			// Only string cells count as names, so a numeric or formula cell in column A skips the
			// row.
			if (userNameCell != null && birthDayCell != null
					&& HSSFCell.CELL_TYPE_STRING == userNameCell.getCellType()
					&& StringUtils.isNotBlank(userNameCell
							.getStringCellValue())) {

				// Dates are stored as numbers, so the cell must be both numeric and date-formatted
				// before getDateCellValue is read.
				if (HSSFCell.CELL_TYPE_NUMERIC == birthDayCell.getCellType()
						&& HSSFDateUtil.isCellDateFormatted(birthDayCell)
						&& birthDayCell.getDateCellValue() != null) {

					setBirthday(userNameCell.getStringCellValue(),
							birthDayCell.getDateCellValue(), endpoint,
							username, password);
				}

			}
		}
	}

	public static void setBirthday(String targetUser, Date date,
			String endpoint, String username, String password) {

		String formatDate = formatDate(date);
		// The two blank checks let a blank target user be reported as "Cannot import" instead of
		// being posted.
		if (StringUtils.isNotBlank(formatDate)
				&& StringUtils.isNotBlank(targetUser)) {

			try {
				String authString = username + ":" + password;

				// Builds the Basic credential by Base64-encoding "username:password".
				byte[] authEncBytes = Base64.getEncoder().encode(
						authString.getBytes());
				String authStringEnc = new String(authEncBytes);

				// Both values are URL-encoded so a name containing spaces or '&' cannot break the
				// form body.
				String urlParameters = "date="
						+ URLEncoder.encode(formatDate, "UTF-8")
						+ "&username=" + URLEncoder.encode(targetUser, "UTF-8");

				byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
				int postDataLength = postData.length;

				HttpURLConnection urlConnection = (HttpURLConnection) new URL(
						endpoint).openConnection();
				urlConnection.setDoOutput(true);
				urlConnection.setInstanceFollowRedirects(false);

				urlConnection.setRequestProperty("Authorization", "Basic "
						+ authStringEnc);

				urlConnection.setRequestMethod("POST");

				urlConnection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				urlConnection.setRequestProperty("X-Atlassian-Token",
						"nocheck");
				urlConnection.setRequestProperty("charset", "utf-8");
				// The length is taken from the UTF-8 bytes, not the characters, so names with
				// non-ASCII letters get the correct Content-Length.
				urlConnection.setRequestProperty("Content-Length",
						Integer.toString(postDataLength));
				urlConnection.setUseCaches(false);

				// try-with-resources closes the request stream before the response is read.
				try (DataOutputStream wr = new DataOutputStream(urlConnection
						.getOutputStream())) {
					wr.write(postData);
				}

				// Opening the response stream sends the request
				urlConnection.getInputStream();

				System.out.println("Imported " + targetUser + " with date "
						+ formatDate);

			} catch (MalformedURLException e) {
				System.out.println("Error import " + targetUser + " date:"
						+ formatDate + " : " + e.getMessage());
			} catch (IOException e) {
				System.out.println("Error import " + targetUser + " date:"
						+ formatDate + " : " + e.getMessage());
			}
		} else {
			System.out.println("Cannot import " + targetUser + " date:"
					+ formatDate);
		}
	}

	public static String formatDate(Date value) {
		// A fresh formatter is created per call, so no formatter state is shared between calls.
		return getFormat(DATE_FORMAT).format(value);
	}

	private static DateFormat getFormat(String format) {
		DateFormat dateFormat = new SimpleDateFormat(format);
		// Non-lenient mode affects only parsing; formatting a Date gives the same output either
		// way.
		dateFormat.setLenient(false);
		return dateFormat;
	}
}
