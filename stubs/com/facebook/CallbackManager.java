// Stand-in for the Facebook SDK's CallbackManager (facebook-core, a sign-in service that can't be
// had here). Called members only: it hands an activity result to the handler registered for its
// request code (LoginManager.registerCallback registers the login one).
package com.facebook;

import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    final class Impl implements CallbackManager {
        public interface Handler {
            void onResult(int resultCode, Intent data);
        }

        private final Map<Integer, Handler> handlers = new ConcurrentHashMap<>();

        public void register(int requestCode, Handler handler) {
            handlers.put(requestCode, handler);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Handler handler = handlers.get(requestCode);
            // Gives false at once, where the Facebook SDK's manager would first try its app-wide
            // static callbacks for the code.
            if (handler == null) {
                return false;
            }
            handler.onResult(resultCode, data);
            return true;
        }
    }
}
