package arc.utils;

/**
 * The credentials an HTTP request was authenticated with.
 */
public class AuthenticationCredentials {
}
