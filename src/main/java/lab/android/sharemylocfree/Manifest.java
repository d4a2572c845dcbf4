package lab.android.sharemylocfree;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * The permission name uses the sharemyloc prefix, not sharemylocfree.
         */
        public static final java.lang.String MAPS_RECEIVE="lab.android.sharemyloc.permission.MAPS_RECEIVE";
   }
}
