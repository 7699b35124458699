/*
 * Returns the name of the first account of type com.google registered with the device's
 * AccountManager, or null when there is none.
 */
package net.draveza.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountHelper 
{	
	/**
	 * get google e-mail address of device
	 * @param Context
	 * @return e-mail address
	 */
	public static String getGoogleMailAddress(Context context)
	{
		String mail = null;
		
		AccountManager accountManager = AccountManager.get(context);
		
		Account account = getAccount(accountManager, "com.google");
		if (account != null)
		{
			mail = account.name;
		}
		
		return mail;
	}
	
	private static Account getAccount(AccountManager accountManager, String accountType) 
	{
	    Account[] accountsArray = accountManager.getAccountsByType(accountType);
	    Account account = null;
	    
	    // An empty array yields null; with several accounts, only the first in the order
	    // AccountManager returns is used.
	    if(accountsArray.length > 0)
	    {
	        account = accountsArray[0];
	    }
	    
	    return account;
	}   
}
