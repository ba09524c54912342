/*
 * Looks up each command-line key in both key managers, then prints every key each manager holds
 * and exits. ApiKeyManager answers for type 1 and ApiKeyCoManager for type 2. Neither can answer
 * until its first sync has filled its key set, so main polls getAllKeys on both before making any
 * check.
 */
import com.sohu.video.api.client.apikey.ApiKeyCoManager;
import com.sohu.video.api.client.apikey.ApiKeyManager;
import com.sohu.video.api.client.apikey.KeyManager;
import com.sohu.video.api.client.pojo.ApiKey;

import java.util.Set;

/**
 * Checks the keys named on the command line against both managers, see README "Try it".
 */
public class ApiKeyExample {

    public static void main(String[] args) throws Exception {
        KeyManager manager = ApiKeyManager.getInstance();
        KeyManager coManager = ApiKeyCoManager.getInstance();
        // Polls at most 50 times, 100 ms apart, so about 5 seconds; if a set is still null after
        // that, the checks run anyway.
        for (int i = 0; i < 50 && (manager.getAllKeys() == null || coManager.getAllKeys() == null); i++) {
            Thread.sleep(100);
        }
        for (String key : args) {
            System.out.printf("%s: type 1 check=%s status=%d; type 2 check=%s status=%d%n", key,
                    manager.check(key), manager.getStatus(key), coManager.check(key), coManager.getStatus(key));
        }
        print("type 1", manager.getAllKeys());
        print("type 2", coManager.getAllKeys());
        // Exits explicitly, so threads the managers may have started, such as the scheduler the
        // test shuts down, cannot keep the JVM running.
        System.exit(0);
    }

    private static void print(String type, Set<ApiKey> keys) {
        System.out.print(type + " keys:");
        // A null set, meaning the manager has no list yet, prints the label with no keys after it.
        for (ApiKey key : keys == null ? Set.<ApiKey>of() : keys) {
            System.out.print(" " + key.getKey() + "(" + key.getStatus() + ")");
        }
        System.out.println();
    }

}
