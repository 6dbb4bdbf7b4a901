package edu.belrivan.cs.cs691f.hw.backtrack

import edu.belrivan.cs.cs691f.Subst

/**
 * A backtracking search: from a substitution, the lazy stream of its answers,
 * each with the substitution it was found under.
 */
case class Search[A](f: Subst => Stream[(Subst, A)]) extends SearchLike[A] {
  // each answer and its substitution feed the next search
  def flatMap[B](g: A => SearchLike[B]): SearchLike[B] =
    Search(subst => f(subst).flatMap { case (s, a) => g(a)(s) })

  def map[B](g: A => B): SearchLike[B] =
    Search(subst => f(subst).map { case (s, a) => (s, g(a)) })

  // this search's answers, then the other's, built only once they are reached
  def ||(other: => SearchLike[A]): SearchLike[A] =
    Search(subst => f(subst).append(other(subst)))

  // the other search, run from each substitution of this one
  def &&[B](other: SearchLike[B]): SearchLike[B] =
    Search(subst => f(subst).flatMap { case (s, _) => other(s) })

  def take(n: Int): List[A] =
    f(Subst.empty).take(n).toList.map { case (s, a) => s(a) }
}
