/*
 * Builds every app manager on DataManager and gives each DataManager hook a chain of alias
 * methods, each calling the next, so a subclass can override whichever link it likes and every
 * caller above that link sees the change. Reads run from getData down to getQuizzes and then to
 * the stored value. Every writer goes to pushData, and data creation runs down to createSettings,
 * which gives null. Receiving the application runs onInit right after the base class stores it.
 * getDataClass decides which class stored data is read back as, and startTransaction times work in
 * the debug log under the manager's log tag.
 */
package app.context;

import android.content.Context;

import app.locking.Lockable;
import app.provider.ClassProvider;

import com.dalrovia.commons.application.BaseApplication;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.management.DataManager;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * The data holder every app manager rests on: a DataManager that also gives its application.
 * The managers name the same hooks in several ways, so each hook falls through its other names
 * to one default, and a manager overrides whichever name it uses.
 */
public abstract class ApplicationHolder<T> extends DataManager<T> implements Lockable {

    /**
     * Times one named piece of work in the debug log.
     */
    public static final class Transaction {

        private final String name;
        /**
         * Captured when the transaction is made, so the time counts from startTransaction, not
         * from end.
         */
        private final long start = System.currentTimeMillis();

        Transaction(String name) {

            this.name = name;
        }

        public void end() {

            // DEBUG is read again here, so switching it between start and end can log one line
            // without the other.
            if (DataManager.DEBUG.get()) {

                Console.log(name + " :: END :: " + (System.currentTimeMillis() - start) + " ms");
            }
        }
    }

    public Transaction startTransaction(String name) {

        // The tag separates managers, and instances of one manager, that time a step with the same
        // name.
        String tagged = getLogTag() + " " + name;

        if (DataManager.DEBUG.get()) {

            Console.log(tagged + " :: START");
        }

        return new Transaction(tagged);
    }

    // ---- Context ----

    public Context takeContext() {

        return getContext();
    }

    public BaseApplication getApplication() {

        Context context = getContext();

        // Falls back to BaseApplication's own context when no context is set yet or the context is
        // of another kind.
        return context instanceof BaseApplication ? (BaseApplication) context : BaseApplication.Companion.takeContext();
    }

    public BaseApplication takeApplication() {

        return getApplication();
    }

    @Override
    public void setContext(BaseApplication application) {

        // The base class stores the application first, so onInit can already read it through
        // getContext.
        super.setContext(application);

        onInit();
    }

    /**
     * Runs each time the manager gets its application.
     */
    public void onInit() {
    }

    // ---- Data ----

    @Override
    protected T createData() {

        // Runs createState, createEmptyData and createSettings in turn; the highest overridden
        // link decides what createData gives.
        return createState();
    }

    public T createState() {

        return createEmptyData();
    }

    public T createEmptyData() {

        return createSettings();
    }

    /**
     * A manager that creates nothing holds no data until some is pushed.
     */
    public T createSettings() {

        return null;
    }

    @Override
    public T getData() {

        // Passes through getState, getIdentity, getAccount and getQuizzes to the stored value; an
        // override anywhere in that chain is also seen by obtainData, current, getSettings and
        // getConfiguration, which call getData.
        return getState();
    }

    public T getState() {

        return getIdentity();
    }

    public T getIdentity() {

        return getAccount();
    }

    public T getAccount() {

        return getQuizzes();
    }

    public T getQuizzes() {

        return super.getData();
    }

    public T obtainData() {

        return getData();
    }

    public T current() {

        return getData();
    }

    public T getSettings() {

        return getData();
    }

    public T getConfiguration() {

        return getData();
    }

    public boolean saveData(T value) {

        // Like every writer below, this only renames pushData and returns its result.
        return pushData(value);
    }

    public boolean overwriteData(T value) {

        return pushData(value);
    }

    public boolean store(T value) {

        return pushData(value);
    }

    public boolean commit(T value) {

        return pushData(value);
    }

    public boolean setIdentity(T value) {

        return pushData(value);
    }

    /**
     * Loads the data now.
     */
    public void initialize() {

        // This overload loads; initialize(value) pushes a value instead, so the two overloads do
        // different work.
        load();
    }

    public boolean initialize(T value) {

        return pushData(value);
    }

    public boolean sync(T value) {

        return pushData(value);
    }

    public boolean saveSettings(T value) {

        return pushData(value);
    }

    public boolean resetSettings(T value) {

        return pushData(value);
    }

    public boolean saveConfiguration(T value) {

        return pushData(value);
    }

    public boolean saveAccount(T value) {

        return pushData(value);
    }

    /**
     * The class stored data is read back as: the data type's provider, else the created data's
     * class, else the type argument the manager gives this class.
     */
    @Override
    public Class<?> getDataClass() {

        // Checked first, so a manager can name its class without creating data.
        ClassProvider<T> provider = getDataType();

        if (provider != null) {

            return provider.getType();
        }

        // Builds a fresh value through the createData chain only to read its class; a subclass of
        // the declared type is returned as that subclass.
        T created = createData();

        if (created != null) {

            return created.getClass();
        }

        // Walks up past non-generic classes to the first parameterized superclass: for B extends A
        // and A extends ApplicationHolder<Settings>, the walk skips A and reads Settings.
        Type type = getClass().getGenericSuperclass();

        while (type instanceof Class) {

            type = ((Class<?>) type).getGenericSuperclass();
        }

        Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];

        // A parameterized argument gives its raw class, so ApplicationHolder<List<String>> reads
        // back as List.
        return argument instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) argument).getRawType()
                : (Class<?>) argument;
    }

    public ClassProvider<T> getDataType() {

        return null;
    }

    // ---- Names ----

    @Override
    protected String getLogTag() {

        return getLogPrefix();
    }

    public String getLogPrefix() {

        return createLogPrefix();
    }

    public String createLogPrefix() {

        return logTag();
    }

    public String logTag() {

        // For example "FooManager :: 12345 ::": the hash code tells apart two live instances of
        // one class.
        return getClass().getSimpleName() + " :: " + hashCode() + " ::";
    }

    @Override
    public String getIdentifier() {

        return getSubsystemName();
    }

    public String getSubsystemName() {

        return getClass().getSimpleName();
    }

    @Override
    protected String getCacheName() {

        // Runs down to getKey, the fully qualified class name, so managers with the same simple
        // name in different packages keep separate storage unless one overrides a link.
        return getStorageName();
    }

    public String getStorageName() {

        return getStorageKey();
    }

    protected String getStorageKey() {

        return getCacheKey();
    }

    public String getCacheKey() {

        return prefName();
    }

    public String prefName() {

        return namespaceKey();
    }

    public String namespaceKey() {

        return getKey();
    }

    public String getKey() {

        return getClass().getName();
    }

    // ---- Flags ----

    @Override
    protected boolean isCacheEnabled() {

        // Caching stays on unless some link down to isSyncEnabled returns false.
        return isCacheable();
    }

    public boolean isCacheable() {

        return isPersistent();
    }

    public boolean isPersistent() {

        return isSavedState();
    }

    public boolean isSavedState() {

        return isSyncEnabled();
    }

    protected boolean isSyncEnabled() {

        return true;
    }

    @Override
    public boolean isLoaded() {

        // Ends in the base class's isLoaded; isReady also starts at the top of this chain, so
        // overriding any link changes both.
        return isLoadedState();
    }

    public boolean isLoadedState() {

        return isInitialized();
    }

    public boolean isInitialized() {

        return super.isLoaded();
    }

    public boolean isReady() {

        return isLoaded();
    }

    public boolean isActive() {

        return isActiveState();
    }

    public boolean isActiveState() {

        // Active means only that the manager is not locked.
        return !isLocked();
    }

    /**
     * A reset that was asked for and has not run yet.
     */
    protected boolean isResetPending() {

        return false;
    }
}
