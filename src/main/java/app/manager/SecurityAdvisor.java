package app.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Uses FingerprintKeyStore on API 23+ when AES keystore support exists, else SecureStorage. All
 * methods must test the same condition so checks read where saves wrote.
 */
public class SecurityAdvisor
{
	/** 인스턴스 */
	private static SecurityAdvisor instance;
	
	private SecurityAdvisor()
	{
		
	}
	
	public static SecurityAdvisor getInstance()
	{
		if(instance == null)
			instance = new SecurityAdvisor();
		
		return instance;
	}
	
	/**
	 * 지원 수단에 따른 암호수단 초기화
	 * @param context 컨텍스트
	 */
	public void initSecurity(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The flag makes this run at most once. It is set even when no migration took place.
		boolean initialized = prefs.getBoolean("IS_INIT_SEC_ADV", false);
		
		if(initialized == false)
		{
			// KeyStore를 사용할 수 있는 경우 기존 암호수단을 KeyStore로 이관
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FingerprintKeyStore.hasAndroidKeyStoreAes() == true && SecureStorage.getInstance().hasSecret(context) == true)
				SecureStorage.getInstance().migrateToKeyStore(context);
			
			// 초기화를 완료했음을 저장
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("IS_INIT_SEC_ADV", true);
			// commit writes synchronously, so the flag is stored before this method returns.
			editor.commit();
		}
	}
	
	/**
	 * 암호 일치여부 검사
	 * @param context 컨텍스트
	 * @param message 메시지
	 * @return 작업성공여부
	 */
	public boolean isEnabled(Context context, String message)
	{
		// KeyStore를 사용할 수 있는 경우 KeyStore를 확인
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FingerprintKeyStore.hasAndroidKeyStoreAes() == true)
			return FingerprintKeyStore.getInstance(context).checkPassword(message);
		
		// 비밀번호를 이용한 확인
		return SecureStorage.getInstance().checkSecret(context, message);
	}
	
	/**
	 * 암호저장수단 작동 여부 확인
	 * @param context 컨텍스트
	 * @return 설정여부
	 */
	public boolean isActive(Context context)
	{
		// KeyStore를 사용할 수 있는 경우 KeyStore에 저장된 비밀번호 여부 확인
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FingerprintKeyStore.hasAndroidKeyStoreAes() == true)
			return FingerprintKeyStore.getInstance(context).hasPassword();
		
		// 비밀번호를 이용한 확인
		return SecureStorage.getInstance().hasSecret(context);
	}
	
	/**
	 * 암호저장수단 설정
	 * @param context 컨텍스트
	 * @param message 저장할 메시지
	 */
	public void setEnabled(Context context, String message)
	{
		// KeyStore를 사용할 수 있는 경우 KeyStore에 저장
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FingerprintKeyStore.hasAndroidKeyStoreAes() == true)
			FingerprintKeyStore.getInstance(context).savePassword(message);
		else
			SecureStorage.getInstance().saveSecret(context, message);
	}
}
