/*
 * Settings screen for an account-keeping app that offers local backup, restore and deletion,
 * backup to and restore from Google Drive, a full data reset, a backup guide overlay and an
 * app-version dialog. Each button opens a confirmation dialog whose positive answer runs the work,
 * mostly through the AccountManager singleton and file paths from AccountDatabase. Drive work
 * first needs a signed-in DriveHelper: without one, sign-in runs through startActivityForResult
 * and onActivityResult resumes the chosen backup or restore. The Drive steps are chained Task
 * callbacks that show the activity's progress dialog at the start. Every branch ends by dismissing
 * that dialog, and most also delete the temporary backup file.
 */
package kr.norrario.acm.fragment;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import app.manager.AccountDatabase;
import app.manager.AccountManager;
import app.util.DriveHelper;
import app.util.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import kr.norrario.acm.R;
import kr.norrario.acm.activity.Main;
import kr.norrario.acm.widget.pager.InfoPagerView;

public class SettingFragment extends Fragment {
    private ViewGroup rootView;
    /**
     * Guide overlay currently attached to rootView, or null; its null state is what isGuideVisible
     * and hideGuide report on.
     */
    private InfoPagerView guideView;
    /**
     * Name of the Drive item that backup and restore look up, and the name given to a new folder
     * when the upload finds none.
     */
    private String folderName = "acm";
    /**
     * Stays null until a Drive sign-in succeeds in onActivityResult; once set it is reused, so
     * later Drive actions skip the sign-in screen.
     */
    private DriveHelper driveHelper = null;

    /**
     * Restores from Drive directly when a DriveHelper exists; otherwise it starts sign-in with the
     * restore request code, and onActivityResult then calls downloadBackup.
     */
    private void restoreFromDrive() {
        if (driveHelper == null) {
            signInToDrive(false);
        } else {
            downloadBackup();
        }
    }

    /**
     * Asks for the email and full Drive scope, then launches the Google sign-in screen. The
     * request code carries the pending action into onActivityResult: true gives 7777 and later an
     * upload, false gives 8888 and later a download.
     */
    private void signInToDrive(boolean startBackup) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE))
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(requireContext(), gso);
        // request code 7777 continues with a backup, 8888 with a restore
        startActivityForResult(client.getSignInIntent(), startBackup ? 7777 : 8888);
    }

    /**
     * Runs the local restore and marks the AccountManager as changed only when it succeeded, so a
     * failed restore leaves the flag as it was.
     */
    private boolean restoreLocalBackup() {
        AccountManager accountManager = AccountManager.getInstance(getActivity());
        boolean result = accountManager.restoreLocal();

        if (result) accountManager.changed = true;
        return result;
    }

    /**
     * Uploads the temporary Drive backup file into the given folder id, with the MIME type taken
     * from its path. The bracketed number in each failure toast tells the branches apart: [1]
     * means the returned id text contains "ERR:" and is shown too, [2] means a null or empty id,
     * [3] means the task itself failed. Every branch removes the temporary file and closes the
     * progress dialog.
     */
    private void updateDriveBackup(String folderId) {
        driveHelper.uploadFile(folderId, new File(AccountDatabase.getDriveBackupPath(getActivity())), getMimeType(Uri.parse(AccountDatabase.getDriveBackupPath(getActivity()))))
                .addOnSuccessListener(fileId -> {
                    if (fileId != null && fileId.length() > 0) {
                        if (fileId.contains("ERR:"))
                            Toast.makeText(getActivity(), getResources().getString(R.string.google_drive_error_backup_fail) + " [1] " + fileId, Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(getActivity(), getResources().getString(R.string.google_drive_success_backup), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.google_drive_error_backup_fail) + " [2]", Toast.LENGTH_LONG).show();
                    }
                    deleteTempFile();
                    ((Main) getActivity()).dismissProgress();
                }).addOnFailureListener(ex -> {
            Toast.makeText(getActivity(), getResources().getString(R.string.google_drive_error_backup_fail) + " [3]", Toast.LENGTH_LONG).show();
            deleteTempFile();
            ((Main) getActivity()).dismissProgress();
        });
    }

    /**
     * Removes the temporary Drive backup file. A missing file makes File.delete return false
     * without throwing, and any exception is swallowed so cleanup never stops the callback that
     * calls it.
     */
    private void deleteTempFile() {
        try {
            new File(AccountDatabase.getDriveBackupPath(getActivity())).delete();
        } catch (Exception e) {
        }
    }

    /**
     * A Drive call that failed outright: says so with the error, removes the temp backup file and
     * closes the progress dialog.
     */
    private void showDriveFailure(int messageId, Exception ex) {
        // The exception message is added after the localized text, for example "<lookup failed
        // text> : <message>".
        Toast.makeText(getActivity(), getResources().getString(messageId) + " : " + ex.getMessage(), Toast.LENGTH_LONG).show();
        deleteTempFile();
        ((Main) getActivity()).dismissProgress();
    }

    private String getMimeType(Uri uri) {
        String mimeType;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = getActivity().getApplicationContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        }
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }

    /**
     * First step of a Drive backup, shown under the progress dialog. AccountManager.backupDrive
     * must succeed before any Drive call; if it fails, only an error toast is shown.
     */
    private void uploadLocalBackup() {
        ((Main) getActivity()).showProgress();

        if (!AccountManager.getInstance(getActivity()).backupDrive()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.google_drive_error_create_backup_file), Toast.LENGTH_LONG).show();
            ((Main) getActivity()).dismissProgress();
            return;
        }

        // If an item named folderName is found, the first one is deleted and syncBackupFile runs
        // only after that delete succeeds. If none is found, syncBackupFile runs at once. A failed
        // lookup ends the backup through showDriveFailure.
        driveHelper.listFiles(folderName, true, true).addOnSuccessListener(fileList -> {
            if (fileList != null && fileList.size() > 0) {
                driveHelper.deleteFile(fileList.get(0).getId()).addOnSuccessListener(aVoid -> syncBackupFile());
            } else {
                syncBackupFile();
            }
        }).addOnFailureListener(ex -> showDriveFailure(R.string.google_drive_error_lookup_fail, ex));
    }

    /**
     * Second step of a Drive backup: it needs the temporary backup file on disk, then looks the
     * folder up again. It uploads into the first match's id, or creates the folder and uploads
     * into the new id.
     */
    private void syncBackupFile() {
        if (new File(AccountDatabase.getDriveBackupPath(getActivity())).exists()) {
            driveHelper.listFiles(folderName, true, true).addOnSuccessListener(fileList -> {
                if (fileList != null && fileList.size() > 0) {
                    updateDriveBackup(fileList.get(0).getId());
                } else {
                    driveHelper.createFolder(folderName).addOnSuccessListener(folderId -> updateDriveBackup(folderId))
                            .addOnFailureListener(ex -> showDriveFailure(R.string.google_drive_error_backup_fail, ex));
                }
            }).addOnFailureListener(ex -> showDriveFailure(R.string.google_drive_error_lookup_fail, ex));
        } else {
            // The temporary file is missing, so nothing is uploaded and only the progress dialog
            // is closed.
            Toast.makeText(getActivity(), getResources().getString(R.string.google_drive_error_create_backup_file), Toast.LENGTH_LONG).show();
            ((Main) getActivity()).dismissProgress();
        }
    }

    /**
     * Restore path with three nested lookups, each ending the restore with its own bracketed toast
     * when it finds nothing. [1] means no folderName item, [2] means no item named
     * "acm_backup_googledrive", [3] means the download came back null or empty. Only the first
     * match of each lookup is used.
     */
    private void downloadBackup() {
        ((Main) getActivity()).showProgress();
        driveHelper.listFiles(folderName, true, true).addOnSuccessListener(fileList -> {
            if (fileList != null && fileList.size() > 0) {
                driveHelper.listFiles("acm_backup_googledrive", false, true).addOnSuccessListener(files -> {
                    if (files != null && files.size() > 0) {
                        driveHelper.downloadFile(files.get(0).getId()).addOnSuccessListener(data -> {
                            // The outer finally closes the progress dialog on every outcome of the
                            // download callback, including the empty-data branch and the caught
                            // exceptions below.
                            try {
                                if (data != null && data.size() > 0) {
                                    FileOutputStream fileOutputStream = null;
                                    try {
                                        // The downloaded bytes go to the same temporary path the
                                        // backup uses, and restoreDrive is called while the stream
                                        // is still open. The temporary file is deleted only when
                                        // no exception was thrown before that point.
                                        fileOutputStream = new FileOutputStream(AccountDatabase.getDriveBackupPath(getActivity()));
                                        data.writeTo(fileOutputStream);
                                        if (AccountManager.getInstance(getActivity()).restoreDrive()) {
                                            Toast.makeText(getActivity(), getResources().getString(R.string.google_drive_restore_completed_from_bakcup_file), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getActivity(), getResources().getString(R.string.google_drive_restore_failed_from_bakcup_file), Toast.LENGTH_LONG).show();
                                        }
                                        deleteTempFile();
                                    } catch (Exception ex) {
                                        // Any failure in writing or restoring is reported with its
                                        // message. The finally block still closes the stream, and
                                        // a close failure is only logged.
                                        Toast.makeText(getActivity(), getResources().getString(R.string.google_drive_download_failed_bakcup_file) + " : " + ex.getMessage(), Toast.LENGTH_LONG).show();
                                    } finally {
                                        try {
                                            if (fileOutputStream != null) fileOutputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.google_drive_not_exist_backup_file) + " [3]", Toast.LENGTH_LONG).show();
                                }
                            } finally {
                                ((Main) getActivity()).dismissProgress();
                            }
                        }).addOnFailureListener(ex -> showDriveFailure(R.string.google_drive_download_failed_bakcup_file, ex));
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.google_drive_not_exist_backup_file) + " [2]", Toast.LENGTH_LONG).show();
                        ((Main) getActivity()).dismissProgress();
                    }
                }).addOnFailureListener(ex -> showDriveFailure(R.string.google_drive_error_lookup_fail, ex));
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.google_drive_not_exist_backup_file) + " [1]", Toast.LENGTH_LONG).show();
                ((Main) getActivity()).dismissProgress();
            }
        }).addOnFailureListener(ex -> showDriveFailure(R.string.google_drive_error_lookup_fail, ex));
    }

    /**
     * Backs up to Drive directly when a DriveHelper exists; otherwise it starts sign-in with the
     * backup request code, and onActivityResult then calls uploadLocalBackup.
     */
    private void startBackupToDrive() {
        if (driveHelper == null) {
            signInToDrive(true);
        } else {
            uploadLocalBackup();
        }
    }

    /**
     * True while the guide overlay is attached, because both close paths set guideView back to
     * null.
     */
    public boolean isGuideVisible() {
        return this.guideView != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the two Drive sign-in request codes are handled here; other results are left to the
        // superclass call above.
        if (requestCode == 7777 || requestCode == 8888) {
            GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener(googleAccount -> {
                Toast.makeText(requireContext(), "Signed in as " + googleAccount.getEmail(), Toast.LENGTH_SHORT).show();
                // The credential is built for the same full Drive scope the sign-in asked for and
                // bound to the signed-in account, so Drive requests run as that user.
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                        requireContext(), Collections.singleton(DriveScopes.DRIVE));
                credential.setSelectedAccount(googleAccount.getAccount());
                Drive googleDriveService = new com.google.api.services.drive.Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName("Google Drive API with AcM")
                        .build();
                // The helper is stored before the pending action runs, so both the upload or
                // download now and any later Drive button press use it.
                driveHelper = new DriveHelper(googleDriveService);

                // The request code picks the action that was interrupted by sign-in: 7777 backs up
                // and 8888 restores.
                if (requestCode == 7777)
                    uploadLocalBackup();
                else if (requestCode == 8888)
                    downloadBackup();
            })
                    .addOnFailureListener(exception -> Toast.makeText(requireContext(), "Unable to Google sign in. " + exception.toString(), Toast.LENGTH_SHORT).show());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every button handler below is wired here. Handlers that need the activity cast
        // getActivity() to Main, so this fragment must be hosted by Main.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_setting, container, false);

        TextView titleView = rootView.findViewById(R.id.tv_title);
        titleView.setText(getResources().getString(R.string.setting));

        Button btnChangePW = rootView.findViewById(R.id.btn_change_password);
        btnChangePW.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Main) getActivity()).addFragment(new ChangePasswordFragment(), "ChangePassword", SettingFragment.this.getTag());
            }
        });
        Button btnGoogleDriveBackup = rootView.findViewById(R.id.btn_google_drive_backup);
        btnGoogleDriveBackup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String explain0 = getResources().getString(R.string.warning);
                String explain1 = getResources().getString(R.string.google_drive_backup_info);
                // The later setTitle call replaces the first, so the dialog shows the warning
                // string as its title, with the backup explanation as its message.
                new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Dialog)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.check)).setTitle(explain0).setMessage(explain1)
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startBackupToDrive();
                            }
                        }).setNegativeButton(getResources().getString(R.string.no), null).show();
            }
        });
        Button btnGoogleDriveRestore = rootView.findViewById(R.id.btn_google_drive_restore);
        btnGoogleDriveRestore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String explain0 = getResources().getString(R.string.warning);
                String explain1 = getResources().getString(R.string.google_drive_restore_info);
                new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Dialog)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.check)).setTitle(explain0).setMessage(explain1)
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                restoreFromDrive();
                            }
                        }).setNegativeButton(getResources().getString(R.string.no), null).show();
            }
        });
        Button btnBackupGuide = rootView.findViewById(R.id.btn_backup_file_guide);
        btnBackupGuide.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new full-size overlay is created on each press. Its close listener detaches it
                // from rootView and clears guideView, which keeps isGuideVisible accurate.
                guideView = new InfoPagerView(getActivity());
                guideView.setup(new InfoPagerView.OnCloseListener() {
                    @Override
                    public void onClose() {
                        rootView.removeView(guideView);
                        guideView = null;
                    }
                }, -1, -1);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rootView.addView(guideView, layoutParams);
            }
        });
        Button btnBackup = rootView.findViewById(R.id.btn_backup);
        btnBackup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String explain0 = getResources().getString(R.string.warning);
                String explain1 = getResources().getString(R.string.backup_current_info);
                new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Dialog)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.check)).setTitle(explain0).setMessage(explain1)
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // A local backup runs synchronously on the dialog click, and its
                                // boolean result only chooses which message the follow-up dialog
                                // shows.
                                boolean result = AccountManager.getInstance(getActivity()).backupLocal();
                                String message = getResources().getString(R.string.backup_current_failed);
                                if (result) {
                                    message = getResources().getString(R.string.backup_current_successful);
                                }

                                new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Dialog)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.check)).setMessage(message)
                                        .setPositiveButton(getResources().getString(R.string.confirm), null).show();
                            }
                        }).setNegativeButton(getResources().getString(R.string.no), null).show();
            }
        });
        Button btnSendBackupFile = rootView.findViewById(R.id.btn_send_backup_file);
        btnSendBackupFile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing needs the backup to exist first. The file is offered through a content
                // Uri from FileProvider, whose authority (package name plus ".fileprovider") must
                // match the provider declared for the app, or getUriForFile throws.
                if (new File(AccountDatabase.getBackupDir(getActivity())).exists()) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("application/octet-stream");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getApplicationContext().getPackageName() + ".fileprovider", new File(AccountDatabase.getBackupDir(getActivity()))));
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.send_backup_file)));
                } else {
                    String message = getResources().getString(R.string.backup_file_not_exist);

                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Dialog)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.check)).setMessage(message)
                            .setPositiveButton(getResources().getString(R.string.confirm), null).show();
                }
            }
        });
        Button btnDeleteBackupFile = rootView.findViewById(R.id.btn_delete_backup_file);
        btnDeleteBackupFile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String explain0 = getResources().getString(R.string.warning);
                String explain1 = getResources().getString(R.string.delete_backup_info);
                new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Dialog)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.check)).setTitle(explain0).setMessage(explain1)
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The result turns true only when a file whose name contains
                                // "acm_backup" was deleted. The loop stops at the first successful
                                // delete, so at most one matching file is removed per press.
                                boolean result = false;
                                if (new File(AccountDatabase.getExternalDir(getActivity())).exists()) {
                                    try {
                                        File[] files = new File(AccountDatabase.getExternalDir(getActivity())).listFiles();
                                        // listFiles returns null when the path cannot be listed.
                                        // The resulting exception lands in the empty catch, and
                                        // the result stays false.
                                        for (File file : files) {
                                            // 백업 파일이라면 파일 삭제
                                            if (file.getName().contains("acm_backup")) {
                                                if (file.isFile()) {
                                                    result = file.delete();
                                                }
                                            }

                                            if (result) break;
                                        }
                                    } catch (Exception e) {
                                    }

                                    // Android/data 경로의 파일 전부 삭제
                                    String prevPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Android" + Environment.getDataDirectory().getAbsolutePath() + "/" + getActivity().getApplicationInfo().packageName;
                                    // The path is built as external storage root + "/Android" +
                                    // the data directory path + "/" + package name, for example
                                    // ".../Android/data/<package>". Only plain files directly
                                    // inside it are deleted, and none of this changes the result
                                    // reported to the user.
                                    if (new File(prevPath).exists()) {
                                        try {
                                            File[] files = new File(prevPath).listFiles();
                                            for (File file : files) {
                                                // 파일이라면 파일 삭제
                                                if (file.isFile()) {
                                                    file.delete();
                                                }
                                            }
                                        } catch (Exception e) {

                                        }
                                    }

                                    // The message reflects only the first deletion pass. A press
                                    // that removed nothing shows the error text, even though the
                                    // directory exists.
                                    String message = getResources().getString(R.string.delete_backup_error);
                                    if (result) {
                                        message = getResources().getString(R.string.delete_backup);
                                    }
                                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Dialog)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.check)).setMessage(message)
                                            .setPositiveButton(getResources().getString(R.string.confirm), null).show();
                                } else {
                                    String message = getResources().getString(R.string.backup_file_not_exist);

                                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Dialog)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.check)).setMessage(message)
                                            .setPositiveButton(getResources().getString(R.string.confirm), null).show();
                                }
                            }
                        }).setNegativeButton(getResources().getString(R.string.no), null).setCancelable(false).show();
            }
        });
        Button btnRestore = rootView.findViewById(R.id.btn_restore);
        btnRestore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String explain0 = getResources().getString(R.string.warning);
                String explain1 = getResources().getString(R.string.restore_backup_info);

                new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Dialog)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(explain0).setMessage(explain1)
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String message;
                                // A restore is attempted only when the backup path exists;
                                // otherwise the user is told there is no backup file.
                                if (new File(AccountDatabase.getBackupDir(getActivity())).exists()) {
                                    // On success restoreLocalBackup also sets
                                    // AccountManager.changed, so the restored data is flagged as
                                    // changed.
                                    boolean result = restoreLocalBackup();
                                    message = getResources().getString(R.string.restore_backup_error);
                                    if (result) {
                                        message = getResources().getString(R.string.restore_backup_success);
                                    }

                                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Dialog)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.check)).setMessage(message)
                                            .setPositiveButton(getResources().getString(R.string.confirm), null).show();
                                } else {
                                    message = getResources().getString(R.string.backup_file_not_exist);

                                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Dialog)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.check)).setMessage(message)
                                            .setPositiveButton(getResources().getString(R.string.confirm), null).show();
                                }
                            }
                        }).setNegativeButton(getResources().getString(R.string.no), null).setCancelable(false).show();
            }
        });
        Button btnResetAllData = rootView.findViewById(R.id.btn_reset_all_data);
        btnResetAllData.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String explain0 = getResources().getString(R.string.warning);
                String explain1 = getResources().getString(R.string.reset_all_data_info);
                new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Dialog)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.check)).setTitle(explain0).setMessage(explain1)
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The three reset steps run in order inside one try, and result
                                // turns true only if all of them finish. An exception partway
                                // leaves the earlier steps done and shows the error text.
                                boolean result = false;
                                try {
                                    // 1. clear all account data
                                    AccountManager.getInstance(getActivity()).clearAll();

                                    // 2. backup files clear
                                    File file = new File(AccountDatabase.getExternalDir(getActivity()));
                                    if (file.exists()) {
                                        File[] entries = file.listFiles();
                                        for (File entry : entries) {
                                            // Each entry directly under the external directory is
                                            // deleted. File.delete returns false without throwing
                                            // for a non-empty subdirectory, so such entries stay
                                            // without causing an error.
                                            entry.delete();
                                        }
                                    }

                                    // 3. clear the stored ENSEC value
                                    SharedPreferences pref = getActivity().getSharedPreferences("ACM", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit();
                                    // Storing null for the key removes it from the preferences.
                                    // commit writes synchronously, so the value is gone before the
                                    // login screen opens.
                                    editor.putString("ENSEC", null);
                                    editor.commit();

                                    result = true;
                                } catch (Exception e) {

                                }

                                String message = getResources().getString(R.string.reset_all_data_error);
                                if (result) {
                                    message = getResources().getString(R.string.reset_all_data_success);
                                }

                                // This dialog cannot be cancelled, so its confirm button is the
                                // only way out, and it always goes to the login screen, whether
                                // the reset succeeded or failed.
                                new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Dialog)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.check)).setMessage(message).setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ((Main) getActivity()).goToLogin();
                                    }
                                }).setCancelable(false).show();
                            }
                        }).setNegativeButton(getResources().getString(R.string.no), null).setCancelable(false).show();
            }
        });
        Button btnAppInfo = rootView.findViewById(R.id.btn_app_info);
        btnAppInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The version text comes from UiUtils.getAppVersion and is shown after a fixed
                // "Application Ver." prefix.
                String explain1 = "Application Ver." + UiUtils.getAppVersion(getActivity());
                new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Dialog)).setIcon(android.R.drawable.ic_dialog_info).setTitle(getResources().getString(R.string.check)).setMessage(explain1)
                        .setPositiveButton(getResources().getString(R.string.confirm), null).show();
            }
        });

        return rootView;
    }

    /**
     * Closes the guide overlay if one is attached and returns true; it returns false when there
     * was nothing to close, so a caller can tell whether the call consumed the action.
     */
    public boolean hideGuide() {
        if (guideView != null) {
            rootView.removeView(guideView);
            guideView = null;
            return true;
        }
        return false;
    }
}
