/*
 * Wraps Google Drive API calls in Tasks that run on one background thread, so requests run one at
 * a time in the order they are submitted and callers get results through Task listeners.
 * createFolder, deleteFile and uploadFile report failure as a string starting with "ERR:" instead
 * of failing the Task. downloadFile returns null for a Drive error response, and listFiles lets
 * its exceptions fail the Task.
 */
package app.util;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveHelper {
    /**
     * A single-thread executor keeps Drive calls off the caller's thread and runs them one after
     * another.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive drive;

    public DriveHelper(Drive drive) {
        this.drive = drive;
    }

    /**
     * Creates a folder in the user's Drive and returns its ID, or "ERR:" with details on failure.
     */
    public Task<String> createFolder(String name) {
        return Tasks.call(executor, () -> {
            File fileMetadata = new File();
            fileMetadata.setName(name);
            fileMetadata.setMimeType("application/vnd.google-apps.folder");

            try {
                // Only the id field is requested, and that is all that is returned to the caller.
                File file = drive.files().create(fileMetadata)
                        .setFields("id")
                        .execute();
                System.out.println("Folder ID: " + file.getId());
                return file.getId();
            } catch (GoogleJsonResponseException e) {
                System.err.println("Unable to create folder: " + e.getDetails());
                return "ERR:" + e.getDetails();
            }
        });
    }

    /**
     * Delete file
     */
    public Task<String> deleteFile(String fileId) {
        return Tasks.call(executor, () -> {
            try {
                drive.files().delete(fileId)
                        .execute();
                return "success";
            } catch (Exception e) {
                return "ERR:" + e.getMessage();
            }
        });
    }

    /**
     * download file
     */
    public Task<ByteArrayOutputStream> downloadFile(String fileId) {
        return Tasks.call(executor, () -> {
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Downloads the file's content rather than its metadata into memory, so the whole
                // file is held in RAM.
                drive.files().get(fileId)
                        .executeMediaAndDownloadTo(outputStream);
                return outputStream;
            } catch (GoogleJsonResponseException e) {
                System.err.println("Unable to move file: " + e.getDetails());
                return null;
            }
        });
    }

    /**
     * Lists all files or folders, optionally filtered by name, across all result pages.
     */
    public Task<ArrayList<File>> listFiles(String fileName, boolean isFolder, boolean exactName) {
        return Tasks.call(executor, () -> {
            ArrayList<File> files = new ArrayList<>();

            String pageToken = null;
            // The first request sends a null page token, and each later request uses the token
            // from the previous response until Drive returns none.
            do {
                // Example: fileName "a'b" with exactName true and isFolder false gives name =
                // 'a\'b' and mimeType != 'application/vnd.google-apps.folder'; a null or empty
                // fileName leaves only the mimeType clause.
                String query = "";

                if (fileName != null && fileName.length() > 0) {
                    // Escape characters that would break the quoted query value
                    String escapedName = fileName.replace("\\", "\\\\").replace("'", "\\'");
                    if (exactName) {
                        query += "name = '" + escapedName + "' and ";
                    } else {
                        query += "name contains '" + escapedName + "' and ";
                    }
                }

                if (isFolder) {
                    query += "mimeType = 'application/vnd.google-apps.folder'";
                } else {
                    query += "mimeType != 'application/vnd.google-apps.folder'";
                }

                // Only id, name and mimeType are filled in on the returned File objects.
                FileList result = drive.files().list()
                        .setQ(query)
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name, mimeType)")
                        .setPageToken(pageToken)
                        .execute();

                files.addAll(result.getFiles());

                pageToken = result.getNextPageToken();
            } while (pageToken != null);

            return files;
        });
    }

    /**
     * upload file
     */
    public Task<String> uploadFile(String parentId, java.io.File file, String mime) {
        return Tasks.call(executor, () -> {
            File fileMetadata = new File();
            // With a null parentId no parent is set on the new file.
            if (parentId != null) {
                fileMetadata.setParents(Arrays.asList(parentId));
            }
            fileMetadata.setName(file.getName());
            // Content is read from the local file with the given MIME type, and the Drive name is
            // the local file's name.
            FileContent mediaContent = new FileContent(mime, file);

            try {
                File f = drive.files().create(fileMetadata, mediaContent)
                        .setFields("id")
                        .execute();
                return f.getId();
            } catch (Exception e) {
                return "ERR:" + e.getMessage();
            }
        });
    }
}
