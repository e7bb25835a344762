// Stand-in for Facebook Login (not served here): a plain sign-in stand-in that only logs out.
package com.facebook.login;

public class LoginManager
{
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance()
    {
        return INSTANCE;
    }

    public void logOut()
    {
    }
}
