/*
 * Abstract backtracking search that maps a substitution to a lazy stream of (substitution, result)
 * alternatives.
 */
package edu.belrivan.cs.cs691f.hw.backtrack

import edu.belrivan.cs.cs691f.Subst

trait SearchLike[A] {
  def f: Subst => Stream[(Subst, A)]

  def apply(subst: Subst): Stream[(Subst, A)] =
    f(subst)

  def flatMap[B](f: A => SearchLike[B]): SearchLike[B]
  def map[B](f: A => B): SearchLike[B]
  /**
   * The by-name parameter means other is not evaluated when || is called.
   */
  def ||(other: => SearchLike[A]): SearchLike[A]

  def take(n: Int): List[A]

  def &&[B](other: SearchLike[B]): SearchLike[B]
}
