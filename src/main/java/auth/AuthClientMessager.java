/*
 * Extends Thread and gives four level-specific helpers that each forward to print(int, String)
 * with a level constant, so overriding print alone controls output for every level.
 */
package auth;

public class AuthClientMessager extends Thread {

    /*
     * уровни вывода сообщений
     */
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;
    public static final int LOG = 4;

    //функции вывода сообщений
    public void print_error(String message)    {
        print(ERROR, message);
    }
      public void print_warning(String message)    {
        print(WARNING, message);
    }
    public void print_info(String message)    {
        print(INFO, message);
    }
    public void print_log(String message)    {
        print(LOG, message);
    }

    public void print_message(AuthClient.Message message)    {};

    public void print(int level, String message) {};

}
