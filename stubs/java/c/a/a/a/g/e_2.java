/*
 * Stand-in for Google Play services' OnSuccessListener (com.google.android.gms:play-services-tasks), under the name
 * that the app calls it by (MainActivity's push-token listener): d(result) hears the task's result.
 */
package c.a.a.a.g;

public interface e_2<T> {
    void d(T result);
}
