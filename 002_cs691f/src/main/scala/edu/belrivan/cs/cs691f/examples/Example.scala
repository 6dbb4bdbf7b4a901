package edu.belrivan.cs.cs691f.examples

import edu.belrivan.cs.cs691f.{HasSym, Sym, UnifyException, Unification}
import edu.belrivan.cs.cs691f.hw.backtrack.{Search, SearchLike}

// a unification variable, and a term to unify
case class V(sym: Sym) extends HasSym
case class Plus(a: Any, b: Any)

// Unifies two terms, then searches the values of two variables.
object Example {
  // the search step that unifies a with b, with no answer if they do not unify
  def unifies(a: Any, b: Any): SearchLike[Unit] =
    Search(subst =>
      try Stream((Unification.unifyRec(subst, (a, b)), ()))
      catch { case _: UnifyException => Stream.empty })

  def main(args: Array[String]): Unit = {
    val x = V(Sym.fresh("x"))
    val y = V(Sym.fresh("y"))
    println(s"unify(${Plus(x, y)}, ${Plus(y, 1)}) = ${Unification.unify(Plus(x, y), Plus(y, 1))}")

    val search = ((unifies(x, 1) || unifies(x, 2)) && (unifies(y, Plus(x, 1)) || unifies(y, 0))).map(_ => (x, y))
    println(s"(x = 1 || x = 2) && (y = x + 1 || y = 0): ${search.take(4)}")
  }
}
