// Stand-in for the Cast framework's SessionProvider (play-services-cast-framework is not served): the app names the type only.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
