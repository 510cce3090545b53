/*
 * Holds the app's custom permission name for cloud-to-device messages.
 */
package jp.valdefen.quizwiz;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "jp.valdefen.quizwiz.permission.C2D_MESSAGE";
    }
}
