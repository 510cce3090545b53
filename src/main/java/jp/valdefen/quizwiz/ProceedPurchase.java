/*
 * Declares an empty class with no members or behaviour.
 */
package jp.valdefen.quizwiz;

public class ProceedPurchase
{
}
