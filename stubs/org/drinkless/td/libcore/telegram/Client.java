package org.drinkless.td.libcore.telegram;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for TDLib's Client (TDLib is a native library that talks to Telegram's servers and no
 * registry here serves it). As in TDLib, each client answers on its own thread, in the order the
 * requests were sent and never inside send(); the answers and updates come from {@link Server}.
 */
public final class Client {

    public interface ResultHandler {
        void onResult(TdApi.Object object);
    }

    public interface ExceptionHandler {
        void onException(Throwable e);
    }

    private final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TDLib client");
        thread.setDaemon(true);
        return thread;
    });
    private final ResultHandler updatesHandler;
    private final ExceptionHandler updatesExceptionHandler;
    private final ExceptionHandler defaultExceptionHandler;

    private Client(ResultHandler updatesHandler, ExceptionHandler updatesExceptionHandler, ExceptionHandler defaultExceptionHandler) {
        this.updatesHandler = updatesHandler;
        this.updatesExceptionHandler = updatesExceptionHandler;
        this.defaultExceptionHandler = defaultExceptionHandler;
    }

    public static Client create(ResultHandler updatesHandler, ExceptionHandler updatesExceptionHandler, ExceptionHandler defaultExceptionHandler) {
        Client client = new Client(updatesHandler, updatesExceptionHandler, defaultExceptionHandler);
        Server.connect(client);
        return client;
    }

    public void send(TdApi.Function query, ResultHandler resultHandler, ExceptionHandler exceptionHandler) {
        thread.execute(() -> handle(resultHandler, Server.answer(query), exceptionHandler));
    }

    public void send(TdApi.Function query, ResultHandler resultHandler) {
        send(query, resultHandler, null);
    }

    void update(TdApi.Object update) {
        thread.execute(() -> handle(updatesHandler, update, updatesExceptionHandler));
    }

    /**
     * A handler that throws goes to the exception handler given, else to the default one; with
     * neither the exception is dropped, as in TDLib.
     */
    private void handle(ResultHandler handler, TdApi.Object object, ExceptionHandler exceptionHandler) {
        if (handler == null) {
            return;
        }
        try {
            handler.onResult(object);
        } catch (Throwable e) {
            ExceptionHandler onException = exceptionHandler != null ? exceptionHandler : defaultExceptionHandler;
            if (onException != null) {
                onException.onException(e);
            }
        }
    }
}
