package stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.brabedor.phone.AccountManager;

/**
 * Engine stand-in: AccountManager's natives. The engine keeps the saved accounts, runs the enabled
 * ones (an id and a registration state each) and records the status the app publishes; its state
 * is in Engine's "accounts and settings" section.
 */
@Implements(AccountManager.class)
public class ShadowAccountManager
{
    /** A new account with the engine's defaults (those of SIPAccount's constructor). */
    @Implementation
    protected static AccountManager.SIPAccount e0ac6()
    {
        return new AccountManager.SIPAccount();
    }

    /** A failed registration (4) or a lost one calls for a retry. */
    @Implementation
    protected static boolean a83a0(int state)
    {
        return state == 4;
    }

    /** Copies of the saved accounts. */
    @Implementation
    protected static AccountManager.SIPAccount[] b41f7()
    {
        return Engine.copyAccounts(Engine.savedAccounts);
    }

    /** Runs the accounts; one info (id, index, state) per enabled account. */
    @Implementation
    protected static AccountManager.SIPAccountInfo[] c92d0(AccountManager.SIPAccount[] accounts)
    {
        int[] ids = Engine.runAccounts(accounts);
        int n = 0;
        for (int id : ids)
            if (id >= 0)
                n++;
        try {
            AccountManager.SIPAccountInfo[] infos = new AccountManager.SIPAccountInfo[n];
            java.lang.reflect.Constructor<AccountManager.SIPAccountInfo> ctor =
                AccountManager.SIPAccountInfo.class.getDeclaredConstructor();
            ctor.setAccessible(true);
            n = 0;
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] < 0)
                    continue;
                AccountManager.SIPAccountInfo info = ctor.newInstance();
                Engine.setField(info, "id", ids[i]);
                Engine.setField(info, "settingsIndex", i);
                Engine.setField(info, "state", Engine.accountStates.getOrDefault(ids[i], 0));
                Engine.setField(info, "secure", accounts[i].defaultTransport == 2 || accounts[i].transportSecurity != 0 ? 1 : 0);
                infos[n++] = info;
            }
            return infos;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static int d7a15(int accountId)
    {
        return Engine.accountStates.getOrDefault(accountId, 0);
    }

    @Implementation
    protected static void f36b8(int accountId, int status)
    {
        Engine.publishedStatus.put(accountId, status);
    }

    @Implementation
    protected static int a5e42(int callId)
    {
        return Engine.callAccounts.getOrDefault(callId, -1);
    }
}
