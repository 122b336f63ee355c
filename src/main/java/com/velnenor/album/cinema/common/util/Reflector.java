package com.velnenor.album.cinema.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;

/**
 * 基本的なリフレクション処理を提供するユーティリティ。
 * @param <T> 処理対象（フィールドの所有者）となるインスタンスの型。
 */
public class Reflector<T> {

    /**
     * Members are looked up with getDeclared*, so only members declared by mClass itself are
     * found, not inherited ones.
     */
    private Class<T> mClass;
    private T mInstance;
    private boolean mIsForceAccessEnabled;

    /**
     * コンストラクタ。
     * {@link Class#forName(String)}でクラスを読み込む。
     *
     * @param className 処理対象として扱うクラスの名前（“pkg.Class”）。
     * @throws ReflectiveOperationException フル修飾クラス名が見つからない場合。
     */
    public Reflector(String className) throws ReflectiveOperationException {
        try {
            // Class.forName runs the class's static initializers. A missing class raises
            // ClassNotFoundException, which is itself a ReflectiveOperationException.
            init((Class<T>) Class.forName(Objects.requireNonNull(className)));
        } catch (ClassCastException e) {
            throw new ReflectiveOperationException(e);
        }
    }

    /**
     * コンストラクタ。
     *
     * @param classLoader 使用するクラスローダー。
     * @param className 処理対象として扱うクラスの名前（“pkg.Class”）。
     * @throws ReflectiveOperationException フル修飾クラス名が見つからない場合。
     */
    public Reflector(ClassLoader classLoader, String className) throws ReflectiveOperationException {
        try {
            // Unlike forName, ClassLoader.loadClass does not initialize the loaded class.
            final Class<?> clazz = Objects.requireNonNull(classLoader).loadClass(Objects.requireNonNull(className));
            init((Class<T>) clazz);
        } catch (ClassCastException e) {
            throw new ReflectiveOperationException(e);
        }
    }

    /**
     * コンストラクタ。
     *
     * @param clazz 処理対象として扱うクラスの型。
     */
    public Reflector(Class<T> clazz) {
        init(Objects.requireNonNull(clazz));
    }

    /**
     * コンストラクタ。
     *
     * @param object 処理対象（フィールドの所有者）となるインスタンス。
     */
    public Reflector(T object) {
        // The target class is the object's runtime class, so for a subclass instance lookups see
        // that subclass's declared members, not those of T. init clears the instance, so
        // setInstance must come after it.
        init((Class<T>) Objects.requireNonNull(object).getClass());
        setInstance(object);
    }

    /**
     * リフレクション処理により取得された値のnullチェックを行う。
     *
     * @param value 評価対象の値。
     * @param message リフレクション例外に渡すメッセージ。
     * @param <T> 受け付ける型。
     * @return チェック後の値。nullチェックのみを行う。
     * @throws ReflectiveOperationException 値がnullの場合、指定メッセージ付きで投げられる。
     */
    public static <T> T requireNonNull(T value, String message) throws ReflectiveOperationException {
        if (value == null) {
            throw new ReflectiveOperationException(message);
        }
        return value;
    }

    /**
     * Every constructor goes through init, so a new Reflector starts with no instance and with
     * forced access off.
     */
    private void init(Class<T> clazz) {
        mClass = clazz;
        mInstance = null;
        mIsForceAccessEnabled = false;
    }

    /**
     * プライベートなコンストラクタ、メソッド、フィールドへのアクセスを強制的に許可するかを設定する。
     * この設定はこのインスタンスで扱うコンストラクタ、メソッド、フィールド全体に適用される。
     *
     * @param enabled (true)アクセスを許可する／(false)アクセスを許可しない（デフォルト）。
     */
    public void setForceAccessEnabled(boolean enabled) {
        // Read on every lookup, so it applies to calls made after it is set.
        mIsForceAccessEnabled = enabled;
    }

    /**
     * 処理対象とするインスタンスを取得する。
     * @return 処理対象となるインスタンス（設定されていない場合null）
     */
    public T getInstance() {
        return mInstance;
    }

    /**
     * 処理対象とするインスタンスを設定する。
     * @param instance 処理対象となるインスタンス。
     */
    public void setInstance(T instance) {
        mInstance = instance;
    }

    /**
     * インスタンス生成を行う。
     *
     * @param constructorParamTypes 参照するコンストラクタのパラメータ定義。
     * @param constructorParams コンストラクタの引数。
     * @return 生成されたインスタンス。
     * @throws ReflectiveOperationException コンストラクタが見つからない場合。
     */
    public final T constructInstance(Class<?>[] constructorParamTypes, Object[] constructorParams) throws ReflectiveOperationException {
        try {
            final Constructor<T> constructor = mClass.getDeclaredConstructor(constructorParamTypes);
            // With forced access off this passes false, and a non-public constructor then fails in
            // newInstance with IllegalAccessException.
            constructor.setAccessible(mIsForceAccessEnabled);
            // The new object replaces any instance set before. An exception thrown by the
            // constructor itself arrives wrapped in InvocationTargetException.
            mInstance = constructor.newInstance(constructorParams);
            return mInstance;
        } catch (IllegalArgumentException e) {
            throw new ReflectiveOperationException(e);
        }
    }

    /**
     * 型指定で静的フィールドの取得を行う。
     *
     * @param name 参照するフィールド名。
     * @param <R> 取得する型。
     * @return 取得された値。
     * @throws ReflectiveOperationException フィールドの型が一致しない、アクセスが許可されない等。
     */
    public final <R> R getStaticField(String name) throws ReflectiveOperationException {
        try {
            // A null object means static access. If the named field is an instance field,
            // Field.get throws NullPointerException.
            return (R) getField(null, Objects.requireNonNull(name));
        } catch (ClassCastException e) {
            throw new NoSuchFieldException(e.getMessage());
        }
    }

    /**
     * 型指定でフィールドの取得を行う。
     *
     * @param name 参照するフィールド名。
     * @param <R> 取得する型。
     * @return 取得された値。
     * @throws ReflectiveOperationException フィールドの型が一致しない、アクセスが許可されない等。
     */
    public final <R> R getField(String name) throws ReflectiveOperationException {
        // Throws IllegalStateException when no instance is set; it is unchecked and not a
        // ReflectiveOperationException.
        ensureInstance();
        try {
            return (R) getField(mInstance, Objects.requireNonNull(name));
        } catch (ClassCastException e) {
            throw new NoSuchFieldException(e.getMessage());
        }
    }

    /**
     * 型指定で静的メソッドの処理を行う。
     *
     * @param name 呼び出すメソッド名。
     * @param paramTypes 呼び出すメソッドの引数定義。
     * @param args 呼び出すメソッドの引数。
     * @param <R> メソッドの返り値の型。
     * @return メソッドの実行結果。
     * @throws ReflectiveOperationException メソッドが見つからない、アクセスが許可されない等。
     */
    public final <R> R invokeStaticMethod(String name, Class<?>[] paramTypes, Object[] args) throws ReflectiveOperationException {
        try {
            return (R) invokeMethod(null, Objects.requireNonNull(name), paramTypes, args);
        } catch (ClassCastException e) {
            throw new NoSuchMethodException(e.getMessage());
        }
    }

    /**
     * 型指定でメソッドの処理を行う。
     *
     * @param name 呼び出すメソッド名。
     * @param paramTypes 呼び出すメソッドの引数定義。
     * @param args 呼び出すメソッドの引数。
     * @param <R> メソッドの返り値の型。
     * @return メソッドの実行結果。
     * @throws ReflectiveOperationException メソッドが見つからない、アクセスが許可されない等。
     */
    public final <R> R invokeMethod(String name, Class<?>[] paramTypes, Object[] args) throws ReflectiveOperationException {
        ensureInstance();
        try {
            return (R) invokeMethod(mInstance, Objects.requireNonNull(name), paramTypes, args);
        } catch (ClassCastException e) {
            throw new NoSuchMethodException(e.getMessage());
        }
    }

    private Object getField(T object, String name) throws ReflectiveOperationException {
        try {
            final Field field = mClass.getDeclaredField(name);
            field.setAccessible(mIsForceAccessEnabled);
            // IllegalArgumentException, such as one for an object not of the declaring class, is
            // rewrapped so callers handle only the checked type.
            return field.get(object);
        } catch (IllegalArgumentException e) {
            throw new ReflectiveOperationException(e);
        }
    }

    private Object invokeMethod(T object, String name, Class<?>[] paramTypes, Object[] args) throws ReflectiveOperationException {
        try {
            // Null paramTypes is treated as an empty array, and null args are accepted for a
            // method without parameters.
            final Method method = mClass.getDeclaredMethod(name, paramTypes);
            method.setAccessible(mIsForceAccessEnabled);
            return method.invoke(object, args);
        } catch (IllegalArgumentException e) {
            throw new ReflectiveOperationException(e);
        }
    }

    private void ensureInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("Instance not provided.");
        }
    }

}
