package com.sonyericsson.album.util.dependency;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;

import com.sonyericsson.album.common.util.SignatureUtil;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.librarymanager.LibraryManager;

import java.lang.reflect.Field;
import java.util.List;

/***
* Factory for simple resources.
* Factory methods are commented with resource classes and arguments.
* Please note: In case of names like activity names etc, the plain path (eg. for activity "com.sonyericsson.album.test.ActivityName")
* should be defined.
*/
public final class ResourceFactory {

    /**
     * Constructor.
     */
    private ResourceFactory() {

    }

    /**
     * Class for defining method. It will automatically check the class and
     * searches for the method.
     * Resource type [MethodResourceWithArgument] with arguments [Class] [MethodName] [ClassArgumentName]
     * @param className Name of the class that contains the wanted method.
     * @param methodName Name of the method.
     * @param classParameter Name of the class of the single parameter of the method.
     * @return Resource that manages and validates the information needed.
     */
    public static Resource createMethodResource(String className, String methodName, String classParameter) {
        // The class names go to Class.forName, so they must be fully qualified binary names. A
        // nested class is written with '$', as in "a.b.Outer$Inner".
        return new MethodResourceWithArgument(className, methodName, classParameter);
    }

    /**
     * Class for defining method. It will automatically check the class and
     * searches for the method.
     * Resource type [MethodResource] with arguments [Class] [MethodName] [Paramteres]
     * @param className Name of the class that contains the wanted method.
     * @param methodName Name of the method.
     * @param parameters Parameters for the method if any.
     * @return Resource that manages and validates the information needed.
     */
    public static Resource createMethodResource(String className, String methodName, Class<?>... parameters) {
        // Calling this with no trailing arguments passes an empty array, which selects a method
        // with no parameters.
        return new MethodResource(className, methodName, parameters);
    }

    /**
     * Class for defining provider value. It will automatically try to find the value from the provider.
     * Resource type [ProviderValueResource] with arguments [URI] [ProviderRequired] [Selection] [SelectionArgs] [Projection] [SortOrder] [ColumnName] [FieldType] [FieldValue]
     * @param uri of  the content provider and defined the Cursor to start from
     * @param providerRequired If set to false the resource will return valid if the provider IS NOT existing.
     * @param selection Condition for the query otherwise NULL.
     * @param selectionArgs Condition for the query otherwise NULL.
     * @param projection Projection to filter higher the selection to fine grade filter otherwise NULL
     * @param sortOrder  Condition for the query otherwise NULL.
     * @param columnName Column name needed to make comparison to validate.
     * @param type Type of the field declared in FieldType.
     * @param value of the field to be validated against the database values.
     * @return Resource interface that can be used for validation.
     */
    public static Resource createProviderValueResource(Uri uri, boolean providerRequired, String selection, String[] selectionArgs, String[] projection, String sortOrder, Object value, int type, String columnName) {
        // The value must be an Integer, Float or String matching type code 1, 2 or 3. Code 0 or 4
        // always gives VALIDATION_ERROR on a non-empty cursor.
        return new ProviderValueResource(uri, providerRequired, selection, selectionArgs, projection, sortOrder, value, type, columnName);
    }

    /**
     * Check for content provider columns.
     * Resource type [ProviderColumnsResource] with arguments [URI] [ProviderRequired] [ColumnName]
     * @param uri of  the content provider and defined the Cursor to start from
     * @param providerRequired If set to false the resource will return valid if the provider IS NOT existing.
     * @param columnName Column name needed to make comparison to validate.
     * @return Resource interface that can be used for validation.
     */
    public static Resource createProviderColumnsResource(Uri uri, boolean providerRequired, String columnName) {
        return new ProviderColumnsResource(uri, providerRequired, columnName);
    }

    /**
     * Class for defining provider value. It will automatically try to find the provider name.
     * Resource type [ProviderResource] with arguments [Name]
     * @param identifier Name (authority) of the content provider.
     * @return Resource that manages and validates the information needed.
     */
    public static Resource createProviderResource(String identifier) {
        return new ProviderResource(identifier);
    }

    /**
     * Class for defining a field resource. It will automatically try to find the correct field.
     * Resource type [FieldValueResource] with arguments [Value] [FieldName] [Class]
     * @param identifier Class from where the field should be found. Must include packets (eg. com.sonyericsson.album.dependency.*).
     * @param variable Variable in the class to be searched.
     * @param expected Expected value of the field.
     * @return Resource that manages and validates the information needed.
     */
    public static Resource createFieldValueResource(String identifier, String variable, String expected) {
        // The factory takes (class, field, expected), but the constructor takes (class, expected,
        // field). The arguments are reordered here to bridge the two orders.
        return new FieldValueResource(identifier, expected, variable);
    }

    /**
     * Class for checking that field has been set. Might be helpful when items are set
     * with check marks or when it's a dependency to something else which is not a standard
     * class but rather a string compare etc.
     * Resource type [FieldValueResource] with arguments [Value] [FieldName] [Class]
     * @param identifier Class from where the field should be found. Must include packets (eg. com.sonyericsson.album.dependency.*).
     * @param variable Variable in the class to be searched.
     * @return Resource that manages and validates the information needed.
     */
    public static Resource createFieldResource(String identifier, String variable) {
        // A null expected value turns this into an existence check. The field must still be static
        // and readable, because its value is read before the null check.
        return new FieldValueResource(identifier, null, variable);
    }

    /**
     * Resource for checking if a class exists. Useful for example if there is an interface implemented
     * in the code and you want to check if the class exists and similar.
     * Resource type [ClassResource] with arguments [Class]
     * @param identifier * Class must include the package path (eg. com.sonyericsson.album.dependency).
     * @return Resource that manages and validates the information needed.
     */
    public static Resource createClassResource(String identifier) {
        return new ClassResource(identifier);
    }

    /**
     * Resource for checking if a service exists. It will detect all services
     * including generic services like weather service, alarm service and similar.
     * Resource type [ServiceResource] with arguments [Intent] [ServiceName]
     * @param intent Action name of the service.
     * @return Resource that manages and validates the information needed.
     */
    public static Resource createServiceResource(String intent) {
        return new ServiceResource(intent);
    }

    /**
     * Resource for checking if a service exists. It will detect all services
     * including generic services like weather service, alarm service and similar.
     * Resource type [ServiceResource] with arguments [Intent] [ServiceName]
     * @param intent Intent resolving to the service.
     * @return Resource that manages and validates the information needed.
     */
    public static Resource createServiceResource(Intent intent) {
        return new ServiceResource(intent);
    }

    /**
     * Resource type [PackageResource] with arguments [PackageName]
     * @param identifier Name of the package, e.g. com.sonyericsson.album.dependency.test
     * @see PackageManager#getPackageInfo(String, int)
     * @return Resource that manages and validates the information needed.
     */
    public static Resource createPacketResource(String identifier) {
        // Only the presence of the package is checked here, because no minimum version is applied.
        return new PackageResource(identifier);
    }

    /**
     * Resource type [SharedLibraryResource] with arguments [LibraryName]
     * @param identifier Start of the library name, e.g. community.musicapp.jar
     * @see PackageManager#getSystemSharedLibraryNames()
     * @return Resource that manages and validates the information needed.
     */
    public static Resource createSharedLibraryResource(String identifier) {
        return new SharedLibraryResource(identifier);
    }

    /**
     * @param activityName
     * @return Resource representing a certain activity.
     */
    public static Resource createActivityResource(String activityName) {
        return new ActivityResource(activityName);
    }

    /**
     * @param result Result to return when isAvailable is called.
     * @return Resource that is very simple and just returns the value set in the method. Might
     * be used for example when creating a false even when true or similar.
     */
    public static Resource createResultResource(ValidationResult result) {
        return new ResultResource(result);
    }

    /**
     * @param intent that needs to be checked for validation.
     * @return Resource representing a certain intent. Valid if at least one activity
     * handles the intent. Please see PackageManager#queryIntentActivities(Intent, int)
     */
    public static Resource createIntentResource(Intent intent) {
        return new IntentResource(intent);
    }

    /**
     * @param identifier Name of the package.
     * @param minVersion Minimum version code of the package.
     * @return  Resource that manages and validates the information needed. Validates the package
     * version according to the minumum defined version.
     */
    public static Resource createPacketResource(String identifier, int minVersion) {
        // Pass a value of -1 or lower to check only that the package is installed.
        return new PackageResource(identifier, minVersion);
    }

    /**
     * @param identifier Id of a boolean application resource.
     * @param expected Expected value of the resource.
     * @return Resource that manages and validates the information needed. Validates and checks
     * an application resouce validation.
     */
    public static Resource createApplicationResourceIdentifier(int identifier, boolean expected) {
        return new ApplicationResourceIdentifier(identifier, expected);
    }

    /**
     * @param packageName Name of the package to be checked.
     * See PackageManager#getApplicationEnabledSetting(String).
     * @param enabledState Application statuses.
     * @return Resource that manages and validates the information needed. Validates and checks
     * an application components state.
     */
    public static Resource createApplicationState(String packageName, int enabledState) {
        // A single state is wrapped in a one-element array so it can use the same matching loop as
        // the predefined sets.
        return new ApplicationState(packageName, new int[]{enabledState});
    }

    /**
     * This is an application state resource predefined. Please use this to put the
     * current state of the application to be enabled for your component.
     *
     * Represents ENABLED_STATES enablings - COMPONENT_ENABLED_STATE_DEFAULT, COMPONENT_ENABLED_STATE_ENABLED.
     *
     * @param packageName Application component package name. !!! But remember that this has
     * to be actual package and not the entire path name. e.g. com.sonyericsson.album
     * would be correct and not com.sonyericsson.album.ActivityName
     * @return Resource that manages and validates the information needed.
    */
    public static Resource createApplicationEnableState(String packageName) {
        // COMPONENT_ENABLED_STATE_DEFAULT means no override is set, and this resource counts it as
        // enabled. A state listed in neither set, such as
        // COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED, fails both the enable and the disable
        // check.
        return new ApplicationState(packageName, ENABLED_STATES);
    }

    /**
     * This is an application state resource predefined. Please use this to put the
     * current state of the application to be disabled for your component. Represents DISABLED_STATES disabilities.
     *
     * COMPONENT_ENABLED_STATE_DISABLED,
     * COMPONENT_ENABLED_STATE_DISABLED_USER
     *
     * @param packageName Application component package name. !!! But remember that this has
     * to be actual package and not the entire path name. e.g. com.sonyericsson.album
     * would be correct and not com.sonyericsson.album.ActivityName
     * @return Resource that manages and validates the information needed.
    */
    public static Resource createApplicationDisableState(String packageName) {
        // The shared DISABLED_STATES array is passed by reference to every instance. Nothing here
        // writes to it, and it must stay that way.
        return new ApplicationState(packageName, DISABLED_STATES);
    }

    /**
     * Validates the android API sdklevel version.
     *
     * @param sdkLevelValue API level number from {@link Build.VERSION_CODES}.
     * @return Resource that manages and validates the information needed. Validates and checks
     * the API level.
    */
    public static Resource createSdkLevelResource(int sdkLevelValue) {
        return new SdkLevel(sdkLevelValue);
    }

    /**
     * Validates the library API version.
     *
     * @param minVersion Minimum version to validate.
     * @param libraryName Name of the library to validate
     * @return Resource that manages and validates the information needed. Validates and checks
     * the API version with the library name.
    */
    public static Resource createLibraryVersionResource(Context context, int minVersion, String libraryName) {
        return new LibraryVersion(context, minVersion, libraryName);
    }

    /**
     * Predefined permission checking the package of a caller.
     *
     * @param packageName Package name of the calling application.
     * @return Resource that is valid only if the calling package is the album package.
    */
    public static Resource createAidlCallingPermissionResource(String packageName) {
        return new AidlCallingPermission(packageName);
    }

    /**
     * @param packageName the package to check the signature from
     * @param type the type of signature
     * @return Resource that manages and validates the package signature with a type.
     */
    public static Resource createSignatureResource(@NonNull String packageName, @NonNull SignatureType type) {
        // @NonNull is not checked at run time. A null package name or type reaches
        // SignatureResource unchanged.
        return new SignatureResource(packageName, type);
    }

    /**
     * Resource interface for abstracting different types of resources.
     */
    public interface Resource {
        /**
         * @param context
         * @see Context
         * @return returns the validation result
         */
        ValidationResult isAvailable(Context context);
    }

    /**
     * The types of valid signatures we could have.
     */
    public static enum SignatureType {
        /**
         * Somc testkey, for APKs to be used during development.
         */
        SOMC_TESTKEY
    }

    /**
     * This will put a fixed ValidationResult in the dependency.
     * Could be used if you don't want to use conditional checks.
     */
    private static class ResultResource implements Resource {

        private final ValidationResult mResult;

        public ResultResource(ValidationResult result) {
            mResult = result;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            // The Context is not used, so this returns the same fixed result for any caller.
            return mResult;
        }

        @Override
        public String toString() {
            return "Resource type [Result] with arguments [mResult] -> " + mResult;
        }
    }

    /**
     * Representation of an activity.
     */
    private static class ActivityResource implements Resource {

        private final String mActivityName;

        public ActivityResource(String activityName) {
            mActivityName = activityName;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = ValidationResult.INVALID;

            try {
                // The package is taken from everything before the last dot of the activity name.
                // For example, "com.example.app.MainActivity" has its last dot at index 15, giving
                // package "com.example.app". A name with no dot gives index -1, and substring(0,
                // -1) throws IndexOutOfBoundsException, which is caught below as INVALID.
                int pos = mActivityName.lastIndexOf('.');
                String packageName = mActivityName.substring(0, pos);
                PackageManager pm = context.getPackageManager();
                // Only the lookup matters: the returned ActivityInfo is discarded, and
                // NameNotFoundException means the activity is absent.
                pm.getActivityInfo(new ComponentName(packageName, mActivityName), 0);
                result = ValidationResult.VALID;
            } catch (IndexOutOfBoundsException e) {
                Logger.d(LogCat.DEPENDENCY_MGR, "IndexOutOfBoundsException " + e.getMessage());
            } catch (NameNotFoundException e) {
                Logger.d(LogCat.DEPENDENCY_MGR, "NameNotFoundException " + e.getMessage());
            }
            return result;
        }

        @Override
        public String toString() {
            return "Resource type [Activity] with arguments [ActivityName] -> " + mActivityName;
        }
    }

    /**
     * Representation of a provider.
     */
    private static class ProviderResource implements Resource {

        private final String mName;

        public ProviderResource(String name) {
            mName = name;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = ValidationResult.INVALID;

            PackageManager pm = context.getPackageManager();
            // resolveContentProvider returns null when no provider is registered for this
            // authority, so null is the only failure case.
            ProviderInfo pi = pm.resolveContentProvider(mName, 0);

            if (pi != null) {
                result = ValidationResult.VALID;
            }
            return result;
        }

        @Override
        public String toString() {
            return "Resource type [Provider] with arguments [Name] -> " + mName;
        }
    }

    /**
     * Representation of a provider value.
     */
    private static class ProviderValueResource implements Resource {

        private final Uri mUri;

        private final boolean mProviderRequired;

        private final String mSelection;

        private final String[] mSelectionArgs;

        private final String[] mProjection;

        private final String mSortOrder;

        private final int mFieldType;

        private final Object mFieldValue;

        private final String mColumnName;

        public ProviderValueResource(Uri uri, boolean providerRequired, String selection, String[] selectionArgs, String[] projection, String sortOrder, Object value, int type, String columnName) {
            mUri = uri;
            mProviderRequired = providerRequired;
            mSelection = selection;
            mSelectionArgs = selectionArgs;
            mProjection = projection;
            mSortOrder = sortOrder;
            mFieldType = type;
            mFieldValue = value;
            mColumnName = columnName;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = ValidationResult.INVALID;

            Cursor cr = QueryWrapper.query(context.getContentResolver(), mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
            if (cr != null) {
                try {
                    // Only the first row of the cursor is compared. An empty cursor leaves the
                    // result INVALID, whatever mProviderRequired is.
                    if (cr.moveToFirst()) {
                        int columnIndex;
                        // The type codes follow the Cursor.FIELD_TYPE_* values: 0 null, 1 integer,
                        // 2 float, 3 string, 4 blob. Any other code matches no case and leaves
                        // INVALID.
                        switch (mFieldType) {
                        // Null type: something wrong in the dependency object
                        case Cursor.FIELD_TYPE_NULL:
                            result = ValidationResult.VALIDATION_ERROR;
                            break;

                        // Integer
                        case Cursor.FIELD_TYPE_INTEGER:
                            if (mFieldValue instanceof Integer) {
                                columnIndex = cr.getColumnIndex(mColumnName);
                                int fv = cr.getInt(columnIndex);
                                if (fv == ((Integer)mFieldValue).intValue()) {
                                    result = ValidationResult.VALID;
                                }
                            } else {
                                result = ValidationResult.VALIDATION_ERROR;
                                // A mismatch between the type code and the class of the expected
                                // value leaves isAvailable by throwing IllegalArgumentException.
                                // The finally block below still closes the cursor.
                                throw new IllegalArgumentException("Expected type missmatch , was FIELD_TYPE_INTEGER but was " + mFieldValue.getClass().getSimpleName());
                            }
                            break;

                        // Float
                        case Cursor.FIELD_TYPE_FLOAT:
                            if (mFieldValue instanceof Float) {
                                columnIndex = cr.getColumnIndex(mColumnName);
                                float fv = cr.getFloat(columnIndex);
                                // Floats are compared with ==, so the stored value must read back
                                // as exactly the same float as the expected one.
                                if (fv == ((Float)mFieldValue).floatValue()) {
                                    result = ValidationResult.VALID;
                                }
                            } else {
                                result = ValidationResult.VALIDATION_ERROR;
                                throw new IllegalArgumentException("Expected type missmatch , was FIELD_TYPE_FLOAT but was " + mFieldValue.getClass().getSimpleName());
                            }
                            break;

                        // String
                        case Cursor.FIELD_TYPE_STRING:
                            if (mFieldValue instanceof String) {
                                columnIndex = cr.getColumnIndex(mColumnName);
                                String fv = cr.getString(columnIndex);
                                if (mFieldValue.equals(fv)) {
                                    result = ValidationResult.VALID;
                                }
                            } else {
                                result = ValidationResult.VALIDATION_ERROR;
                                throw new IllegalArgumentException("Expected type missmatch , was FIELD_TYPE_STRING but was " + mFieldValue.getClass().getSimpleName());
                            }
                            break;

                        // Blob: NOT IMPLEMENTED
                        case Cursor.FIELD_TYPE_BLOB:
                            result = ValidationResult.VALIDATION_ERROR;
                            break;
                        }
                    }
                } finally {
                    // Closing the cursor in finally releases it on every path, including the
                    // type-mismatch throws above.
                    cr.close();
                }
            } else {
                // No cursor: valid unless the provider is required.
                if (mProviderRequired) {
                    // The check stays false only when the provider is required. Otherwise a
                    // missing cursor counts as VALID.
                    result = ValidationResult.VALIDATION_ERROR;
                } else {
                    result = ValidationResult.VALID;
                }
            }

            return result;
        }

        @Override
        public String toString() {
            return "Resource type [ProviderValue] with arguments [Uri] -> " + mUri + " [ProviderRequired] -> " + mProviderRequired + " [Selection] -> " + mSelection + " [SortOrder] -> " + mSortOrder + " [ColumnName] -> " + mColumnName + " [FieldType] -> " + mFieldType + " [FieldValue] -> " + mFieldValue;
        }
    }

    /**
     * Representation of a provider columns.
     */
    private static class ProviderColumnsResource implements Resource {

        private final Uri mUri;

        private final boolean mProviderRequired;

        private final String mColumnName;

        public ProviderColumnsResource(Uri uri, boolean providerRequired, String columnName) {
            mUri = uri;
            mProviderRequired = providerRequired;
            mColumnName = columnName;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = ValidationResult.INVALID;

            // This queries the whole URI with no projection or selection, and only the column
            // names of the result are inspected. An empty result still passes if the column
            // exists.
            Cursor cr = QueryWrapper.query(context.getContentResolver(), mUri);
            if (cr != null) {
                try {
                    String[] columns = cr.getColumnNames();
                    for (String col : columns) {
                        // Column names are matched exactly and case-sensitively. Duplicate matches
                        // change nothing because there is no early exit.
                        if (mColumnName.equals(col)) {
                            result = ValidationResult.VALID;
                        }
                    }
                } finally {
                    cr.close();
                }
            } else {
                // No cursor: valid unless the provider is required.
                if (mProviderRequired) {
                    result = ValidationResult.VALIDATION_ERROR;
                } else {
                    result = ValidationResult.VALID;
                }
            }

            return result;
        }

        @Override
        public String toString() {
            return "Resource type [ProviderColumns] with arguments [Uri] -> " + mUri + " [ProviderRequired] -> " + mProviderRequired + " [ColumnName] -> " + mColumnName;
        }
    }

    /**
     * Resource class for checking if a package exists and optionally check the package version besides that.
     */
    private static class PackageResource implements Resource {

        private static final int MIN_VERSION_NOT_DEFINED = -1;

        private final String mPackageName;

        /**
         * This field is always overwritten by the constructor. The initializer only documents the
         * sentinel.
         */
        private int mMinVersion = MIN_VERSION_NOT_DEFINED;

        public PackageResource(String packageName, int minVersion) {
            mPackageName = packageName;
            mMinVersion = minVersion;
        }

        public PackageResource(String packageName) {
            this(packageName, MIN_VERSION_NOT_DEFINED);
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result;
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(mPackageName, 0);
                // Only a minimum greater than -1 triggers the version check. For example, minimum
                // 5 with versionCode 4 gives INVALID. A minimum of 0 accepts any installed
                // version, and -1 or lower skips the check entirely.
                if (mMinVersion > MIN_VERSION_NOT_DEFINED) {
                    if (packageInfo.versionCode >= mMinVersion) {
                        result = ValidationResult.VALID;
                    } else {
                        result = ValidationResult.INVALID;
                    }
                } else {
                    result = ValidationResult.VALID;
                }
            } catch (NameNotFoundException e) {
                Logger.d(LogCat.DEPENDENCY_MGR, "NameNotFoundException " + e.getMessage());
                result = ValidationResult.INVALID;
            }
            return result;
        }

        @Override
        public String toString() {
            return "Resource type [Package] with arguments [PackageName] -> " + mPackageName;
        }
    }

    /**
     * Resource class for checking if a shared library exists.
     */
    private static class SharedLibraryResource implements Resource {

        private final String mLibraryName;

        public SharedLibraryResource(String libraryName) {
            mLibraryName = libraryName;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result;
            PackageManager packManager = context.getPackageManager();
            String[] libs = packManager.getSystemSharedLibraryNames();

            for (String s : libs) {
                // The match is by prefix. For example, "com.example.lib" also accepts a library
                // named "com.example.lib.extra", and an empty name accepts any library.
                if (s.startsWith(mLibraryName)) {
                    result = ValidationResult.VALID;
                    return result;
                }
            }
            result = ValidationResult.INVALID;
            return result;
        }

        @Override
        public String toString() {
            return "Resource type [SharedLibrary] with arguments [LibraryName] -> " + mLibraryName;
        }
    }

    /**
     * Resource class to represent intent.
     */
    private static class IntentResource implements Resource {

        private final Intent mIntent;

        public IntentResource(Intent intent) {
            mIntent = intent;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = ValidationResult.INVALID;

            // A null intent is never resolved and gives INVALID.
            if (mIntent != null) {
                PackageManager pm = context.getPackageManager();
                // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT. These
                // are the ones an implicit startActivity could launch.
                List<ResolveInfo> list = pm.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list != null && !list.isEmpty()) {
                    result = ValidationResult.VALID;
                }
            }
            return result;
        }

        @Override
        public String toString() {
            return "Resource type [Intent] with arguments [Intent] -> " + mIntent;
        }
    }

    /**
     * Resource class for checking if a service exists. It will detect all services
     * including generic services like weather service, alarm service and similar.
     */
    private static class ServiceResource implements Resource {

        private final Intent mIntent;

        public ServiceResource(String intent) {
            // The string becomes the intent action, so the service must declare an intent filter
            // for that action to be resolved.
            Intent intentWrapper = new Intent(intent);
            mIntent = intentWrapper;
        }

        public ServiceResource(Intent intent) {
            mIntent = intent;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            PackageManager pm=context.getPackageManager();
            ResolveInfo info=pm.resolveService(mIntent, PackageManager.GET_SIGNATURES);
            // Only whether some service resolves is used. The returned ResolveInfo is not
            // inspected.
            return (info != null) ? ValidationResult.VALID : ValidationResult.INVALID;
        }

        @Override
        public String toString() {
            return "Resource type [Service] with arguments [Intent / ServiceName] -> " + mIntent;
        }

    }

    /**
     * Resource class for checking if a class exists. Useful for example if there is an interface implemented
     * in the code and you want to check if the class exists and similar.
     */
    private static class ClassResource implements Resource {

        private final String mClassName;

        public ClassResource(String className) {
            mClassName = className;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = ValidationResult.INVALID;

            try {
                // Class.forName uses the class loader that loaded this class and runs the target's
                // static initializers. If an initializer throws, the result is
                // ExceptionInInitializerError, which is caught below and reported as INVALID
                // rather than propagating.
                Class.forName(mClassName);
                result = ValidationResult.VALID;
            } catch (ClassNotFoundException e) {
                Logger.d(LogCat.DEPENDENCY_MGR, "ClassNotFoundException " + e.getMessage());
            } catch (ExceptionInInitializerError e) {
                Logger.d(LogCat.DEPENDENCY_MGR, "ExceptionInInitializerError " + e.getMessage());
            } catch (LinkageError e) {
                // ExceptionInInitializerError is a subclass of LinkageError, so it has to be
                // caught before LinkageError. Reversing the two catch blocks makes the second one
                // unreachable, and Java rejects that at compile time.
                Logger.d(LogCat.DEPENDENCY_MGR, "LinkageError " + e.getMessage());
            }
            return result;
        }

        @Override
        public String toString() {
            return "Resource type [Class] with arguments [Class] -> " + mClassName;
        }

    }

    /**
     * Field value resource to check a static field of the class.
     * If the expected value is null, only the existence of the field is checked.
     */
    private static class FieldValueResource implements Resource {

        private final String mClassName;

        private final String mFieldName;

        private final Object mFieldValue;

        public FieldValueResource(String identifier, Object expected, String variable) {
            mClassName = identifier;
            mFieldName = variable;
            mFieldValue = expected;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = ValidationResult.INVALID;

            try {
                Class<?> thisClass = Class.forName(mClassName);
                // getDeclaredField finds only fields declared directly in this class. A field
                // inherited from a superclass gives NoSuchFieldException and INVALID.
                Field field = thisClass.getDeclaredField(mFieldName);
                // The field is read with a null receiver, so only static fields can be read.
                // Access checks still apply. A non-public field raises IllegalAccessException and
                // yields INVALID, even when only existence is being checked.
                final Object fieldValue = field.get(null);
                if (mFieldValue == null) {
                    result = ValidationResult.VALID;
                } else {
                    // The comparison is expected.equals(actual), and the factory always supplies
                    // the expected value as a String. A static int field holding 5 never matches
                    // "5", because Integer 5 is not equal to the String "5".
                    if (mFieldValue.equals(fieldValue)) {
                        result = ValidationResult.VALID;
                    }
                }
            } catch (ClassNotFoundException e) {
                Logger.d(LogCat.DEPENDENCY_MGR, "ClassNotFoundException " + e.getMessage());
            } catch (ExceptionInInitializerError e) {
                Logger.d(LogCat.DEPENDENCY_MGR, "ExceptionInInitializerError " + e.getMessage());
            } catch (LinkageError e) {
                Logger.d(LogCat.DEPENDENCY_MGR, "LinkageError " + e.getMessage());
            } catch (NoSuchFieldException e) {
                Logger.d(LogCat.DEPENDENCY_MGR, "NoSuchFieldException " + e.getMessage());
            } catch (IllegalArgumentException e) {
                Logger.d(LogCat.DEPENDENCY_MGR, "IllegalArgumentException " + e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.d(LogCat.DEPENDENCY_MGR, "IllegalAccessException " + e.getMessage());
            }

            return result;
        }

        @Override
        public String toString() {
            return "Resource type [Field] with arguments [Value] -> " + mFieldValue + " [FieldName] -> " + mFieldName + " [Class] -> " + mClassName;
        }
    }

    /**
     * Resource for checking that a public method exists in a class.
     */
    private static class MethodResource implements Resource {

        private final String mClassName;

        private final Class<?>[] mParamters;

        private final String mMethodName;

        public MethodResource(String identifier, String method, Class<?>[] parameters) {
            mClassName = identifier;
            mParamters = parameters;
            mMethodName = method;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = ValidationResult.INVALID;
            try {
                Class<?> thisClass = Class.forName(mClassName);
                // getMethod only sees public methods, including inherited ones. Parameter types
                // must match exactly, with no widening or boxing. A null or empty parameter array
                // looks up a method with no parameters.
                thisClass.getMethod(mMethodName, mParamters);
                result = ValidationResult.VALID;
            } catch (ClassNotFoundException e) {
                Logger.d(LogCat.DEPENDENCY_MGR, "ClassNotFoundException " + e.getMessage());
            } catch (ExceptionInInitializerError e) {
                Logger.d(LogCat.DEPENDENCY_MGR, "ExceptionInInitializerError " + e.getMessage());
            } catch (LinkageError e) {
                Logger.d(LogCat.DEPENDENCY_MGR, "LinkageError " + e.getMessage());
            } catch (NoSuchMethodException e) {
                Logger.d(LogCat.DEPENDENCY_MGR, "NoSuchMethodException " + e.getMessage());
            }

            return result;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Resource type [Method] with arguments [Class] -> ");
            sb.append(mClassName);
            sb.append(" [MethodName] -> ");
            sb.append(mMethodName);
            sb.append(" [Parameters] -> ");
            if (mParamters != null && mParamters.length > 0) {
                for (int i = 0; i < mParamters.length; i++) {
                    sb.append(mParamters[i].getSimpleName());
                    sb.append(" ");
                }
            } else {
                sb.append("null (none)");
            }
            return sb.toString();
        }

    }

    /**
     * The same as MethodResource, but the single parameter type of the method
     * is given by its class name. The argument class must exist as well.
     */
    private static class MethodResourceWithArgument implements Resource {

        private final String mClassName;

        private final String mClassArgumentName;

        private final String mMethodName;

        public MethodResourceWithArgument(String identifier, String method, String classArgument) {
            mClassName = identifier;
            mClassArgumentName = classArgument;
            mMethodName = method;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = ValidationResult.INVALID;

            Resource check = new ClassResource(mClassArgumentName);
            // The existence check goes through ClassResource, so a missing or broken argument
            // class is logged and returns INVALID before any method lookup happens.
            if (check.isAvailable(context) == ValidationResult.VALID) {

                try {
                    Class<?> classToUse = Class.forName(mClassArgumentName);
                    Class<?>[] argumentParameters = { classToUse };
                    // The lookup is delegated to MethodResource with exactly one parameter type.
                    // The method must be public and must declare exactly that class as its
                    // parameter. A primitive parameter cannot be named this way, because
                    // Class.forName("int") throws ClassNotFoundException.
                    Resource checkMethod = ResourceFactory.createMethodResource(mClassName, mMethodName, argumentParameters);
                    result = checkMethod.isAvailable(context);
                } catch (ClassNotFoundException e) {
                    result = ValidationResult.INVALID;
                }
            }

            return result;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Resource type [Method] with arguments [Class] -> ");
            sb.append(mClassName);
            sb.append(" [MethodName] -> ");
            sb.append(mMethodName);
            sb.append(" [ClassArgumentName] -> ");
            if (mClassArgumentName != null) {
                sb.append(mClassArgumentName);
                sb.append(" ");
            } else {
                sb.append("null (none)");
            }
            return sb.toString();
        }
    }

    /**
     * Example enabled states to be set when enabling a component or an application
     *
     * COMPONENT_ENABLED_STATE_DEFAULT,
     * COMPONENT_ENABLED_STATE_ENABLED
     */
    private static final int[] ENABLED_STATES = { PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.COMPONENT_ENABLED_STATE_ENABLED };

    /**
     * Example disabled states to be set when disabling a component or an application.
     *
     * COMPONENT_ENABLED_STATE_DISABLED,
     * COMPONENT_ENABLED_STATE_DISABLED_USER
     */
    private static final int[] DISABLED_STATES = { PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER };

    /**
     * Application state resource validator.
     */
    private static class ApplicationState implements Resource {

        private final String mPackageName;

        private final int[] mStateValues;

        public ApplicationState(String packageName, int[] stateValues) {
            mPackageName = packageName;
            mStateValues = stateValues;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = ValidationResult.INVALID;

            try {
                PackageManager packageManager = context.getPackageManager();
                // getApplicationEnabledSetting throws IllegalArgumentException for a package that
                // is not installed. That exception is caught below, so a missing package gives
                // INVALID in both the enable and the disable variants.
                int appStatus = packageManager.getApplicationEnabledSetting(mPackageName);
                // Every listed state is compared with no early exit. A match on any one of them
                // makes the result VALID.
                for (int compared : mStateValues) {
                    if (appStatus == compared) {
                        result = ValidationResult.VALID;
                    }
                }
            } catch (IllegalArgumentException e) {
                Logger.d(LogCat.DEPENDENCY_MGR, "IllegalArgumentException " + e.getMessage());
            }

            return result;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Resource type [ApplicationState] with arguments : ");
            sb.append(" [PackageName] -> ");
            sb.append(mPackageName);
            for (int stateValue : mStateValues) {
                sb.append(" [Expected StateValue] -> ");
                sb.append(stateValue);
            }

            return sb.toString();
        }

    }

    /**
     * Application identifier resource. Compares a boolean application resource
     * with an expected value.
     */
    private static class ApplicationResourceIdentifier implements Resource {

        private final int mResourceId;

        private final boolean mExpectedValue;

        public ApplicationResourceIdentifier(int identifier, boolean expected) {
            mResourceId = identifier;
            mExpectedValue = expected;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = ValidationResult.INVALID;
            // The resource id must refer to a boolean resource. Resources.getBoolean throws
            // Resources.NotFoundException otherwise, and that exception is not caught here.
            boolean actual = context.getResources().getBoolean(mResourceId);
            if (actual == mExpectedValue) {
                result = ValidationResult.VALID;
            }
            return result;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Resource type [ApplicationResourceIdentifier] with arguments :  [ResourceId] -> ");
            sb.append(mResourceId);
            sb.append(" [Expected value (boolean)] -> ");
            sb.append(mExpectedValue);
            return sb.toString();
        }
    }

    /**
     * Android SDK level validator.
     */
    private static class SdkLevel implements Resource {

        private final int mSdkLevel;

        public SdkLevel(int sdkLevelValue) {
            mSdkLevel = sdkLevelValue;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            // For example, a requirement of level 21 passes on a level 23 device and fails on a
            // level 19 device.
            return Build.VERSION.SDK_INT >= mSdkLevel ? ValidationResult.VALID : ValidationResult.INVALID;
        }

        @Override
        public String toString() {
            return "Resource type [SdkLevel] with arguments [sdkLevel] -> " + mSdkLevel;
        }

    }

    /**
     * Library version resource, to check if the correct library versions has been installed.
     */
    private static class LibraryVersion implements Resource {

        private final int mApiVersion;

        private final String mApiName;

        private static LibraryManager sLibraryManager;

        public LibraryVersion(Context context, int minVersion, String libraryName) {
            mApiVersion = minVersion;
            mApiName = libraryName;
            // Not needed to instance this always. Common object is introduced
            if (sLibraryManager == null) {
                // The LibraryManager is static and is created from the first Context passed to any
                // LibraryVersion. Contexts given to later instances are not used for it.
                sLibraryManager = LibraryManager.getLibraryManager(context);
            }
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult result = ValidationResult.INVALID;

            try {
                // An IllegalArgumentException from the lookup is logged below and leaves INVALID.
                LibraryManager.LibraryInfo libraryInfo = sLibraryManager.getLibrary(mApiName);
                // The newest installed version must be at least the minimum. For example, minimum
                // 3 with latest 3 gives VALID, and latest 2 gives INVALID.
                if (libraryInfo.getLatestVersion() >= mApiVersion) {
                    result = ValidationResult.VALID;
                } else {
                    result = ValidationResult.INVALID;
                }
            } catch (IllegalArgumentException e) {
                Logger.d(LogCat.DEPENDENCY_MGR, "IllegalArgumentException " + e.getMessage());
            }

            return result;
        }

        @Override
        public String toString() {
            return "Resource type [LibraryVersion] with arguments [apiVersion] -> " + mApiVersion + " [apiName] -> " + mApiName;
        }
    }

    /**
     * The AidlCallingPermission will be returned as VALID only if the calling
     * package is the correct/expected one.
     */
    private static class AidlCallingPermission implements Resource {

        private final String mCallingPackage;

        public AidlCallingPermission(String packageName) {
            mCallingPackage = packageName;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            // The Context is ignored. Only the stored name is compared against the fixed package
            // literal, and calling equals on the literal makes a null name INVALID.
            return "com.sonyericsson.album".equals(mCallingPackage) ? ValidationResult.VALID : ValidationResult.INVALID;
        }
    }

    /**
     * Signature resource.
     */
    private static class SignatureResource implements Resource {
        private final String mPackageName;
        private final SignatureType mType;

        /**
         * @param packageName the package to check the signature from
         * @param type the type of signature
         */
        SignatureResource(@NonNull String packageName, @NonNull SignatureType type) {
            mPackageName = packageName;
            mType = type;
        }

        @Override
        public ValidationResult isAvailable(Context context) {
            ValidationResult returnValue;
            final PackageManager packageManager = context.getPackageManager();
            // Try to get the package.
            PackageInfo info;
            try {
                // GET_SIGNATURES is required for info.signatures to be filled in. Without the flag
                // the check below would see no signatures.
                info = packageManager.getPackageInfo(mPackageName, PackageManager.GET_SIGNATURES);
            } catch (NameNotFoundException e) {
                // Package not found.
                return ValidationResult.INVALID;
            }
            // Check the signatures.
            if (info.signatures == null) {
                returnValue = ValidationResult.INVALID;
            } else {
                returnValue = ValidationResult.INVALID;

                // Loop all signatures.
                for (Signature signature : info.signatures) {
                    // The switch has no default. A constant added to SignatureType without a
                    // matching case here leaves the result INVALID for every package.
                    switch (mType) {
                    case SOMC_TESTKEY:
                        if (SignatureUtil.isSomcTestkey(signature)) {
                            returnValue = ValidationResult.VALID;
                            // It's a valid, found signature. Break!
                            return returnValue;
                        }
                        // This break only leaves the switch. The loop goes on to test the next
                        // signature.
                        break;
                    }
                }
            }

            return returnValue;
        }
    }
}
