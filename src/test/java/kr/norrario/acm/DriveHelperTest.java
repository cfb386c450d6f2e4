/*
 * Tests DriveHelper's Drive calls against the Drive client's mock HTTP transport, with no network.
 * driveAnswering builds a client whose fake server replies in arrival order from a flat list of
 * status and body pairs. It also records each request URL in requests, so tests can check the
 * query parameters, and await blocks on the Task each call returns. The tests cover file listing
 * with quoting and paging, error texts from failed calls, and a resumable upload followed by a
 * download.
 */
package kr.norrario.acm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.tasks.Task;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.util.DriveHelper;

/** DriveHelper over the Drive client's own testing transport: queries, paging, error results. */
public class DriveHelperTest extends AcmTestCase {
	/**
	 * Holds one entry per request the client built, in order; driveAnswering clears it, so index 0
	 * is the current client's first request.
	 */
	private final List<GenericUrl> requests = new ArrayList<>();

	/**
	 * A Drive client whose server answers each request with the next of these (status, body); a
	 * resumable upload is told to go on at the same address.
	 */
	private DriveHelper driveAnswering(Object... answers) {
		requests.clear();
		MockHttpTransport transport = new MockHttpTransport() {
			@Override
			public LowLevelHttpRequest buildRequest(String method, String url) {
				requests.add(new GenericUrl(url));
				// Request n reads answers[2n] and answers[2n + 1], so the third request (n = 2)
				// gets the fifth and sixth values.
				int at = (requests.size() - 1) * 2;
				return new MockLowLevelHttpRequest(url) {
					@Override
					public LowLevelHttpResponse execute() {
						// Every reply carries a Location header equal to the request URL, and a
						// resumable upload follows that header for its next request.
						return new MockLowLevelHttpResponse().setStatusCode((Integer) answers[at]).addHeader("Location", url)
								.setContentType("application/json").setContent((String) answers[at + 1]);
					}
				};
			}
		};
		// The client has no request initializer, so requests carry no credentials.
		return new DriveHelper(new Drive.Builder(transport, new GsonFactory(), null).setApplicationName("test").build());
	}

	private static <T> T await(Task<T> task) throws Exception {
		// Polls every 10 ms for at most 500 rounds, about 5 s in all; getResult then throws if the
		// task failed or has still not completed.
		for (int i = 0; i < 500 && !task.isComplete(); i++) {
			Thread.sleep(10);
		}
		return task.getResult();
	}

	@Test
	public void listFilesQuotesTheNameAndReadsEveryPage() throws Exception {
		DriveHelper drive = driveAnswering(
				200, "{\"nextPageToken\":\"p2\",\"files\":[{\"id\":\"1\",\"name\":\"a'cm\"}]}",
				200, "{\"files\":[{\"id\":\"2\",\"name\":\"a'cm\"}]}");
		// The first page returns the token p2, so the helper asks again and merges both pages into
		// one list of two files.
		ArrayList<File> files = await(drive.listFiles("a'cm", true, true));
		assertEquals(2, files.size());
		assertEquals("2", files.get(1).getId());
		// The apostrophe is escaped with a backslash inside the quoted name, and with both flags
		// true the query is an exact name match limited to folders.
		assertEquals("name = 'a\\'cm' and mimeType = 'application/vnd.google-apps.folder'", requests.get(0).getFirst("q"));
		// The first request carries no page token, and the second sends back p2.
		assertEquals(null, requests.get(0).getFirst("pageToken"));
		assertEquals("p2", requests.get(1).getFirst("pageToken"));

		drive = driveAnswering(200, "{\"files\":[]}");
		assertTrue(await(drive.listFiles("acm_backup_googledrive", false, false)).isEmpty());
		// With both flags false, the query becomes a substring match on the name that excludes
		// folders.
		assertEquals("name contains 'acm_backup_googledrive' and mimeType != 'application/vnd.google-apps.folder'",
				requests.get(0).getFirst("q"));
	}

	@Test
	public void failuresComeBackAsErrTexts() throws Exception {
		String denied = "{\"error\":{\"code\":403,\"message\":\"denied\",\"errors\":[{\"reason\":\"forbidden\",\"message\":\"denied\"}]}}";
		// Three replies, in order: a created folder, a 403 for the second create, and a 404 for
		// the delete.
		DriveHelper drive = driveAnswering(200, "{\"id\":\"folder-1\"}", 403, denied, 404, denied);
		assertEquals("folder-1", await(drive.createFolder("acm")));
		String error = await(drive.createFolder("acm"));
		// A failure comes back as a result text that starts with ERR: and carries the server's
		// message, not as a failed task.
		assertTrue(error, error.startsWith("ERR:") && error.contains("denied"));
		assertTrue(await(drive.deleteFile("gone")).startsWith("ERR:"));
	}

	@Test
	public void uploadAndDownloadCarryTheBackupFile() throws Exception {
		java.io.File backup = new java.io.File(app.getFilesDir(), "acm_backup_googledrive");
		// The file needs content on disk for the upload to send.
		Files.write(backup.toPath(), new byte[] {1, 2, 3});
		// The upload takes two requests: the empty 200 opens the resumable session, and the second
		// reply gives the new id. The download is the third request.
		DriveHelper drive = driveAnswering(200, "", 200, "{\"id\":\"file-9\"}", 200, "backup bytes");
		assertEquals("file-9", await(drive.uploadFile("folder-1", backup, "application/octet-stream")));
		assertEquals("resumable", requests.get(0).getFirst("uploadType"));
		assertEquals("backup bytes", await(drive.downloadFile("file-9")).toString("UTF-8"));
		assertTrue(requests.get(2).getRawPath().endsWith("/files/file-9"));
		// alt=media asks for the file's content rather than its metadata.
		assertEquals("media", requests.get(2).getFirst("alt"));
	}
}
