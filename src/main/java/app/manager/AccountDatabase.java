/*
 * Stores accounts in a local SQLite table whose text columns hold the output of encrypt, and turns
 * them back with decrypt when loading. The methods that touch the live table open the shared
 * database field through openDatabase, do their work and call close, so no connection stays open
 * between calls. Backups write the same table layout into separate database files. The local
 * backup is copied to app external storage and its working file deleted, while the drive backup
 * stays in the database directory. Restoring clears the live table and re-inserts the rows read
 * from a backup through insertAll. Loaded accounts come back sorted by name, ignoring case.
 */
package app.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.model.Account;
import app.util.AesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AccountDatabase
{
	/**
	 * Opens or creates "db.sqlite" at schema version 1 on first access. The backup methods build
	 * their own helper instances with separate file names.
	 */
	private DatabaseHelper helper = null;
	/** 데이터베이스 */
	private SQLiteDatabase database = null;
	
	/** 앱 컨텍스트 */
	private Context context = null;
	
	/**
	 * Creates the ACCOUNT table on a new database. Any version change drops the table, so an
	 * upgrade discards every stored account.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{	
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,	int version)
		{
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase database)
		{
			database.execSQL("CREATE TABLE IF NOT EXISTS ACCOUNT (_ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL, ID TEXT, PASSWORD TEXT, URL TEXT, MEMO TEXT, IS_FAVOR INT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
		{
			Log.w("LOG", "Upgrading from version " + oldVersion + " to " + newVersion + ". which will destroy all old data.");
			database.execSQL("DROP TABLE IF EXISTS ACCOUNT");
			database.execSQL("CREATE TABLE IF NOT EXISTS ACCOUNT (_ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL, ID TEXT, PASSWORD TEXT, URL TEXT, MEMO TEXT, IS_FAVOR INT)");
			// The table was just created, so onCreate's CREATE TABLE IF NOT EXISTS finds it
			// present and changes nothing.
			onCreate(database);
		}
	}
	
	/**
	 * Orders accounts by name ignoring case. "apple" and "Banana" compare as "APPLE" and "BANANA",
	 * putting apple first; a plain compareTo would put "Banana" first because 'B' sorts before
	 * 'a'.
	 */
	private static class NameComparator implements Comparator<Account>
	{
		@Override
		public int compare(Account left, Account right)
		{
			int compared = 0;
			try
			{
				compared = left.name.toUpperCase().compareTo(right.name.toUpperCase());
			}
			catch(Exception e)
			{
				// If the upper-case comparison throws, the names are compared exactly as stored.
				compared = left.name.compareTo(right.name);
			}
			
			return compared;
		}
	}
	
	public AccountDatabase(Context context)
	{
		this.context = context;
		helper = new DatabaseHelper(context, "db.sqlite", null, 1);
	}
	
	/**
	 * Requires an earlier openDatabase call, because the database field is null until then. Each
	 * table method here pairs one open with this close.
	 */
	public void close()
	{
		database.close();
	}
	
	/** 계정정보 전체삭제 */
	public void clearAccounts()
	{
		// 데이터베이스 오픈
		openDatabase();
		
		// A null where clause and null arguments delete every row in ACCOUNT.
		database.delete("ACCOUNT", null, null);
		
		// 데이터베이스 닫기
		close();
	}
	
	/** 
	 * 계정정보 삭제
	 * @param account 계정정보
	 */
	public void deleteAccount(Account account)
	{
		// 데이터베이스 오픈
		openDatabase();
		
		// NAME holds ciphertext, so the given name is encrypted before matching. A row matches
		// only when encrypt yields the same text it produced when the row was inserted.
		String whereClause = "NAME=?";
		database.delete("ACCOUNT", whereClause, new String[] { encrypt(account.name) });
		
		// 데이터베이스 닫기
		close();
	}
	
	/**
	 * 계정정보 일괄삽입
	 * @param accounts 계정정보 목록
	 * @return 작업성공여부
	 */
	public boolean insertAll(ArrayList<Account> accounts)
	{
		// Stays true unless an exception escapes the loop below.
		boolean result = true;
		// 데이터베이스 오픈
		openDatabase();
		
		ContentValues values = null;

    	try{
    		// All rows go into one transaction. If an exception is thrown, endTransaction runs
    		// without setTransactionSuccessful, the whole batch is rolled back, and the method
    		// returns false.
    		database.beginTransaction();
    		
    		for(Account account : accounts)
    		{
    			values = new ContentValues();
        		values.put("NAME", encrypt(account.name));
        		values.put("ID", encrypt(account.id));
        		values.put("PASSWORD", encrypt(account.password));
        		values.put("URL", encrypt(account.url));
        		values.put("MEMO", encrypt(account.memo));
        		// Favorites are stored as 1 and everything else as 0; the readers treat only 1 as
        		// a favorite.
        		values.put("IS_FAVOR", account.favorite == true ? 1 : 0);
        		
    			// 데이터 저장
        		database.insert("ACCOUNT", null, values);
    		}
    		
    		database.setTransactionSuccessful();
    	}catch (Exception e) { e.printStackTrace(); result = false; } finally {
    		// Runs on success and failure alike, so the transaction is ended before close.
    		database.endTransaction();
    	}
    	
    	// 데이터베이스 닫기
		close();
		return result;
	}
	
	/**
	 * 계정정보 입력
	 * @param account 계정정보
	 */
	public void insertAccount(Account account)
	{
		// 추가 데이터
		ContentValues values = new ContentValues();
		// Values are encrypted before the database is opened. The row is inserted with every text
		// column as ciphertext and the favorite flag as 1 or 0.
		values.put("NAME", encrypt(account.name));
		values.put("ID", encrypt(account.id));
		values.put("PASSWORD", encrypt(account.password));
		values.put("URL", encrypt(account.url));
		values.put("MEMO", encrypt(account.memo));
		values.put("IS_FAVOR", account.favorite == true ? 1 : 0);
		
		// 데이터베이스 오픈
		openDatabase();
		
		// 데이터 저장
		database.insert("ACCOUNT", null, values);
		
		// 데이터베이스 닫기
		close();
	}
	
	/**
	 * Prefers a writable connection and falls back to a read-only one only when that throws
	 * SQLiteException. Returns this so calls can be chained.
	 */
	public AccountDatabase openDatabase()
	{
		try
		{
			database = helper.getWritableDatabase();
		}
		catch(SQLiteException exception)
		{
			database = helper.getReadableDatabase();
		}
		
		return this;
	}
	
	/** 
	 * 로컬 백업 쓰기
	 * @param accounts 계정정보 목록
	 * @return 작업성공여부
	 */
	public boolean writeLocalBackup(ArrayList<Account> accounts)
	{
		// Builds a fresh "acm_backup" database in the app's database directory and fills it with
		// the accounts. It then copies the file to getBackupDir and deletes the working copy.
		// Returns false if writing or copying fails.
		boolean result = true;
		// 데이터베이스 생성/열기
		DatabaseHelper backupHelper = new DatabaseHelper(context, "acm_backup", null, 1);
		SQLiteDatabase database = null;
		try
		{
			database = backupHelper.getWritableDatabase();
		}
		catch(SQLiteException exception)
		{
			database = backupHelper.getReadableDatabase();
		}
		
		try
		{
			// 저널 모드 데이터 삭제 설정
			Cursor journal = database.rawQuery("PRAGMA journal_mode=DELETE", null);
			journal.moveToFirst();
			journal.close();
			
			// Dropping and recreating the table empties any leftover backup, so the file holds
			// only the accounts passed in.
			database.execSQL("DROP TABLE IF EXISTS ACCOUNT");
			database.execSQL("CREATE TABLE IF NOT EXISTS ACCOUNT (_ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL, ID TEXT, PASSWORD TEXT, URL TEXT, MEMO TEXT, IS_FAVOR INT)");
			
			ContentValues values = null;
    		database.beginTransaction();
    		
    		for(Account account : accounts)
    		{
    			values = new ContentValues();
        		values.put("NAME", encrypt(account.name));
        		values.put("ID", encrypt(account.id));
        		values.put("PASSWORD", encrypt(account.password));
        		values.put("URL", encrypt(account.url));
        		values.put("MEMO", encrypt(account.memo));
        		values.put("IS_FAVOR", account.favorite == true ? 1 : 0);
        		
    			// 데이터 저장
        		database.insert("ACCOUNT", null, values);
    		}
    		
    		database.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		finally
		{
			// endTransaction runs here for both outcomes; without setTransactionSuccessful the
			// inserts are rolled back before the file is closed.
			if(database != null)
			{
				database.endTransaction();
				database.close();
			}
		}
		
		// 백업할 파일 확인
		File file = context.getDatabasePath("acm_backup");
		// getBackupDir returns a file path ending in "acm_backup" under the external files
		// directory; an existing file there is deleted before copying.
		File backFile = new File(getBackupDir(context));
		// 백업 파일이 있는 경우 삭제
		if(backFile.exists() == true)
			backFile.delete();
		
		// The copy is attempted even when the write above failed, and result then stays false. The
		// working file is deleted only after copyFile returns without throwing.
		try
		{
			// 데이터베이스 복사 및 삭제
			AccountDatabase.copyFile(file, backFile);
			file.delete();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * 드라이브 백업 쓰기
	 * @param accounts 계정정보 목록
	 * @return 작업성공여부
	 */
	public boolean writeDriveBackup(ArrayList<Account> accounts)
	{
		// Follows the same steps as writeLocalBackup, but the "acm_backup_googledrive" file is
		// left in the database directory at getDriveBackupPath rather than copied and deleted.
		boolean result = true;
		// 데이터베이스 생성/열기
		DatabaseHelper backupHelper = new DatabaseHelper(context, "acm_backup_googledrive", null, 1);
		SQLiteDatabase database = null;
		try
		{
			database = backupHelper.getWritableDatabase();
		}
		catch(SQLiteException exception)
		{
			database = backupHelper.getReadableDatabase();
		}
		
		try
		{
			// 저널 모드 데이터 삭제 설정
			Cursor journal = database.rawQuery("PRAGMA journal_mode=DELETE", null);
			journal.moveToFirst();
			journal.close();
			
			database.execSQL("DROP TABLE IF EXISTS ACCOUNT");
			database.execSQL("CREATE TABLE IF NOT EXISTS ACCOUNT (_ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL, ID TEXT, PASSWORD TEXT, URL TEXT, MEMO TEXT, IS_FAVOR INT)");
			
			ContentValues values = null;
    		database.beginTransaction();
    		
    		for(Account account : accounts)
    		{
    			values = new ContentValues();
        		values.put("NAME", encrypt(account.name));
        		values.put("ID", encrypt(account.id));
        		values.put("PASSWORD", encrypt(account.password));
        		values.put("URL", encrypt(account.url));
        		values.put("MEMO", encrypt(account.memo));
        		values.put("IS_FAVOR", account.favorite == true ? 1 : 0);
        		
    			// 데이터 저장
        		database.insert("ACCOUNT", null, values);
    		}
    		
    		database.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		finally
		{
			if(database != null)
			{
				database.endTransaction();
				database.close();
			}
		}
		
		return result;
	}
	
	/**
	 * 로컬 백업 읽기
	 * @return 작업성공여부
	 */
	public boolean readLocalBackup()
	{
		// When no backup file exists, returns false before anything is changed.
		boolean result = true;
		
		// 저장된 백업 파일이 없는 경우
		if(new File(getBackupDir(context)).exists() == false)
			return false;
		
		// 기존 계정정보 전부 삭제
		clearAccounts();
		
		// clearAccounts has already run. If the backup cannot be opened or read below, the live
		// table stays empty and the method returns false.
		SQLiteDatabase database = null;
		Cursor cursor = null;
		
		try
		{
			// Opened read-only with NO_LOCALIZED_COLLATORS, so the file is not modified and no
			// locale setup is done on it.
			database = SQLiteDatabase.openDatabase(getBackupDir(context), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			cursor = database.rawQuery("SELECT * FROM ACCOUNT;", null);
			
			cursor.moveToFirst();
			
			Account account = null;
			ArrayList<Account> accounts = new ArrayList<Account>();
			
			// An empty backup skips insertAll, leaving the cleared table empty while result stays
			// true.
			if(cursor.getCount() > 0)
			{
				// 목록 갖고오기
				do
				{
					// 이전 형식(평문) 백업도 읽을 수 있도록 계정명 복호화 여부로 판단
					boolean encrypted = decrypt(cursor.getString(cursor.getColumnIndex("NAME"))) != null;
					// The check is made per row and only from NAME. A row whose NAME decrypts has
					// every other column decrypted too; otherwise all columns are used as stored.
					account = new Account(readBackupValue(cursor.getString(cursor.getColumnIndex("NAME")), encrypted),
							readBackupValue(cursor.getString(cursor.getColumnIndex("ID")), encrypted),
							readBackupValue(cursor.getString(cursor.getColumnIndex("PASSWORD")), encrypted),
							readBackupValue(cursor.getString(cursor.getColumnIndex("URL")), encrypted),
							readBackupValue(cursor.getString(cursor.getColumnIndex("MEMO")), encrypted),
							cursor.getInt(cursor.getColumnIndex("IS_FAVOR")) == 1);
					accounts.add(account);
				} while(cursor.moveToNext());
				
				// 갖고온 계정정보 삽입
				result = insertAll(accounts);
			}
			
			cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		finally
		{
			if(database != null)
				database.close();
		}
		
		
		return result;
	}
	
	/**
	 * 드라이브 백업 읽기
	 * @return 작업성공여부
	 */
	public boolean readDriveBackup()
	{
		boolean result = true;
		
		// The drive backup is read from getDriveBackupPath, with the same clear-first order as the
		// local restore.
		if(new File(getDriveBackupPath(context)).exists() == false)
			return false;
		
		// 기존 계정정보 전부 삭제
		clearAccounts();
		
		SQLiteDatabase database = null;
		Cursor cursor = null;
		
		try
		{
			database = SQLiteDatabase.openDatabase(getDriveBackupPath(context), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			cursor = database.rawQuery("SELECT * FROM ACCOUNT;", null);
			
			cursor.moveToFirst();
			
			Account account = null;
			ArrayList<Account> accounts = new ArrayList<Account>();
			
			if(cursor.getCount() > 0)
			{
				// 목록 갖고오기
				do
				{
					// Unlike readLocalBackup, every column goes through decrypt with no plain-text
					// fallback, so a value that fails to decrypt becomes null.
					account = new Account(decrypt(cursor.getString(cursor.getColumnIndex("NAME"))),
							decrypt(cursor.getString(cursor.getColumnIndex("ID"))),
							decrypt(cursor.getString(cursor.getColumnIndex("PASSWORD"))),
							decrypt(cursor.getString(cursor.getColumnIndex("URL"))),
							decrypt(cursor.getString(cursor.getColumnIndex("MEMO"))),
							cursor.getInt(cursor.getColumnIndex("IS_FAVOR")) == 1);
					accounts.add(account);
				} while(cursor.moveToNext());
				
				// 갖고온 계정정보 삽입
				result = insertAll(accounts);
			}
			
			cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		finally
		{
			if(database != null)
				database.close();
		}
		
		return result;
	}
	
	/** 
	 * 계정정보 불러오기
	 * @return 계정정보 목록
	 */
	public ArrayList<Account> loadAccounts()
	{
		// 반환할 계정정보 목록
		ArrayList<Account> accounts = new ArrayList<Account>();
		// 데이터베이스 오픈
		openDatabase();
		
		Account account = null;
		// Null arguments select every row and column with no ordering; the order comes from the
		// sort below.
		Cursor cursor = database.query("ACCOUNT", null, null, null, null, null, null);
		cursor.moveToFirst();
		
		// On an empty result, moveToFirst has no row to land on, so the count check keeps the
		// do-while from reading a row that does not exist.
		if(cursor.getCount() > 0)
		{
			// 목록 갖고오기
			do
			{
				account = new Account(decrypt(cursor.getString(cursor.getColumnIndex("NAME"))),
						decrypt(cursor.getString(cursor.getColumnIndex("ID"))),
						decrypt(cursor.getString(cursor.getColumnIndex("PASSWORD"))),
						decrypt(cursor.getString(cursor.getColumnIndex("URL"))),
						decrypt(cursor.getString(cursor.getColumnIndex("MEMO"))),
						cursor.getInt(cursor.getColumnIndex("IS_FAVOR")) == 1);
				accounts.add(account);
			} while(cursor.moveToNext());
		}
		
		cursor.close();
		// 데이터베이스 닫기
		close();
		
		// 이름순으로 정렬
		Collections.sort(accounts, new NameComparator());
		
		return accounts;
	}
	
	/**
	 * 계정정보 수정
	 * @param account 계정정보
	 */
	public void updateAccount(Account account)
	{
		// 데이터베이스 오픈
		openDatabase();
		
		// 추가 데이터
		ContentValues values = new ContentValues();
		// NAME is left out because it identifies the row, so this method cannot rename an account.
		// A name with no matching row updates nothing.
		values.put("ID", encrypt(account.id));
		values.put("PASSWORD", encrypt(account.password));
		values.put("URL", encrypt(account.url));
		values.put("MEMO", encrypt(account.memo));
		values.put("IS_FAVOR", account.favorite == true ? 1 : 0);
		
		String whereClause = "NAME=?";
		
		// 데이터 저장
		database.update("ACCOUNT", values, whereClause, new String[] { encrypt(account.name) });
		
		// 데이터베이스 닫기
		close();
	}
    
	/**
	 * 복사
	 * @param source 원본
	 * @param target 복사본
	 * @throws IOException
	 */
	public static void copyFile(File source, File target) throws IOException
	{
		// Streams the file in 1024-byte chunks until read returns -1 at end of file, and
		// FileOutputStream truncates an existing target. The nested finally blocks close the
		// output and then the input, each even if the copy throws.
		InputStream input = new FileInputStream(source);
		try
		{
			OutputStream output = new FileOutputStream(target);
			try
			{
				byte[] buffer = new byte[1024];
				int length;
				while((length = input.read(buffer)) > 0)
				{
					output.write(buffer, 0, length);
				}
			}
			finally
			{
				output.close();
			}
		}
		finally
		{
			input.close();
		}
	}
	
	/**
	 * 데이터 저장 경로 반환
	 * @param context 컨텍스트
	 * @return 데이터 저장위치 경로
	 */
	public static String getExternalDir(Context context)
	{
		return context.getExternalFilesDir(null).getAbsolutePath();
	}
	
	/**
	 * 백업 파일 경로 반환
	 * @param context 컨텍스트
	 * @return 백업 파일 위치 경로
	 */
	public static String getBackupDir(Context context)
	{
		// Gives the full path of the local backup file: the external files directory joined with
		// "acm_backup".
		return getExternalDir(context) + File.separator + "acm_backup";
	}
	
	/**
	 * Plain values pass through unchanged. Encrypted ones are decrypted, with failures becoming
	 * null.
	 */
	private String readBackupValue(String message, boolean encrypted)
	{
		return encrypted ? decrypt(message) : message;
	}
	
	/**
	 * Any exception from AesUtil is swallowed and null is returned, which readLocalBackup uses to
	 * tell a plain-text row from an encrypted one.
	 */
	private String decrypt(String message)
	{
		String plainText = null;
		try
		{
			plainText = AesUtil.decrypt(message, "AES");
		}
		catch(Exception e)
		{
		}
		
		return plainText;
	}
    
    /**
     * Returns null instead of throwing when AesUtil fails. It passes the same "AES" argument that
     * decrypt uses.
     */
    private String encrypt(String message)
    {
    	String cipherText = null;
		try
		{
			cipherText = AesUtil.encrypt(message, "AES");
		}
		catch(Exception e)
		{
		}
		
		return cipherText;
    }
    
    public static String getDriveBackupPath(Context context)
    {
    	// Points to the file in the app's database directory that writeDriveBackup's helper
    	// creates.
    	return context.getDatabasePath("acm_backup_googledrive").getAbsolutePath();
    }
}
