/*
 * Keeps one process-wide cache of accounts on top of AccountDatabase and answers lookups from that
 * cache. Each change goes to the database first and is followed by reload, so after the call the
 * cached list reflects the stored rows, sorted by name. Backup methods save the cached list.
 * Restore methods reload afterwards whatever the result.
 */
package app.manager;

import android.content.Context;

import app.model.Account;
import app.util.ChosungSearch;

import java.util.ArrayList;

public class AccountManager
{
	/** 인스턴스 */
	private static AccountManager instance;
	
	/** 계정정보 */
	private ArrayList<Account> accounts = null;
	/** 데이터베이스 관련 */
	private AccountDatabase database = null;
	/** 계정정보 변경여부 */
	public boolean changed = false;
	
	private AccountManager(Context context)
	{
		database = new AccountDatabase(context);
		reload();
	}
	
	/**
	 * Creates the single instance lazily on the first call. Only that first context is used;
	 * contexts passed later are ignored.
	 */
	public static AccountManager getInstance(Context context)
	{
		if(instance == null)
			instance = new AccountManager(context);
		
		return instance;
	}
	
	/**
	 * 계정정보 갱신
	 */
	public void reload()
	{
		accounts = database.loadAccounts();
	}
	
	/**
	 * 계정정보 일괄 재저장
	 * @param oldPass 사용되지 않음
	 */
	public void rewriteAll(String oldPass)
	{
		// Works on a shallow copy of the cached list, then clears the table and inserts every
		// account again so each value is encrypted afresh. oldPass is not read.
		ArrayList<Account> backupAccounts = (ArrayList<Account>)accounts.clone();
		database.clearAccounts();
		database.insertAll(backupAccounts);
		reload();
	}
	
	public void remove(Account account)
	{
		database.deleteAccount(account);
		reload();
	}
	
	public void clearAll()
	{
		database.clearAccounts();
		reload();
	}
	
	/**
	 * 계정명으로 검색
	 * @param name 계정명
	 * @return 계정정보
	 */
	public Account findByName(String name)
	{
		// Matches names ignoring case and returns the first account found, or null.
		Account account = null;
		for(int i = 0; i < accounts.size(); i++)
		{
			account = accounts.get(i);
			if(account.name.toUpperCase().equals(name.toUpperCase()))
				return account;
		}
		
		return null;
	}
	
	public ArrayList<Account> getAccounts()
	{
		return accounts;
	}
	
	public ArrayList<Account> getFavorites()
	{
		Account account = null;
		ArrayList<Account> elements = new ArrayList<Account>();
		
		for(int i = 0; i < accounts.size(); i++)
		{
			account = accounts.get(i);
			if(account.favorite == true)
				elements.add(account);
		}
		
		return elements;
	}
	
	public ArrayList<Account> search(String keyword)
	{
		ArrayList<Account> elements = new ArrayList<Account>();
		
		// A null or empty keyword returns an empty list, not every account.
		if(keyword == null || keyword.length() <= 0)
			return elements;
		
		Account account = null;
		for(int i = 0; i < accounts.size(); i++)
		{
			account = accounts.get(i);
			if(ChosungSearch.matchesChosung(account.name.toUpperCase(), keyword.toUpperCase()))
				elements.add(account);
		}
		
		return elements;
	}
	
	public void add(Account account)
	{
		database.insertAccount(account);
		reload();
	}
	
	public boolean containsName(String name)
	{
		for(int i = 0; i < accounts.size(); i++)
		{
			if(accounts.get(i).name.toUpperCase().equals(name.toUpperCase()))
				return true;
		}
		
		return false;
	}
	
	public boolean backupLocal()
	{
		return database.writeLocalBackup(accounts);
	}
	
	public boolean backupDrive()
	{
		return database.writeDriveBackup(accounts);
	}
	
	public boolean restoreLocal()
	{
		boolean result = database.readLocalBackup();
		reload();
		return result;
	}
	
	public boolean restoreDrive()
	{
		boolean result = database.readDriveBackup();
		reload();
		return result;
	}
	
	public void update(Account account)
	{
		database.updateAccount(account);
		reload();
	}
}
