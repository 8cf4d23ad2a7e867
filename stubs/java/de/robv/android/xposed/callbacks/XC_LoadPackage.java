package de.robv.android.xposed.callbacks;

/** Stand-in for the Xposed framework's package-load callback: only the parameter it hands on. */
public class XC_LoadPackage {

    /** The package that is loading and the class loader that holds its classes. */
    public static class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}
