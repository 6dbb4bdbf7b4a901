/*
 * Checks that Search combinators backtrack over unification steps in answer order, and that the
 * right side of || is only built once its answers are demanded.
 */
package edu.belrivan.cs.cs691f.hw.backtrack

import edu.belrivan.cs.cs691f.{Plus, Subst, Sym, UnifyException, Unification, V}
import org.junit.Assert._
import org.junit.Test

class SearchTest {
  val x = V(Sym.fresh("x"))
  val y = V(Sym.fresh("y"))

  def unifies(a: Any, b: Any): SearchLike[Unit] =
    Search(subst =>
      try Stream((Unification.unifyRec(subst, (a, b)), ()))
      catch { case _: UnifyException => Stream.empty })

  @Test def searchesBacktrackOverSubstitutions(): Unit = {
    val xs = unifies(x, 1) || unifies(x, 2) || unifies(x, 3)
    val search = (xs && (unifies(y, Plus(x, 0)) || unifies(x, 2))).map(_ => (x, y))
    // For x = 2 both alternatives succeed, giving Plus(2, 0) and then an unbound y; there are only
    // four answers, so take(10) returns all four.
    assertEquals(List((1, Plus(1, 0)), (2, Plus(2, 0)), (2, y), (3, Plus(3, 0))), search.take(10))

    // flatMap passes each answer on; a failed step drops its branch
    val sums = (xs.map[Any](_ => x) || Search[Any](s => Stream((s, 10)))).flatMap(v => unifies(v, 2).map(_ => v))
    assertEquals(List(2), sums.take(5))
  }

  @Test def alternativesAreBuiltOnlyWhenReached(): Unit = {
    var built = false
    def other: SearchLike[Int] = { built = true; Search(s => Stream((s, 2))) }
    val search = Search[Int](s => Stream((s, 1))) || other
    assertEquals(List(1), search.take(1))
    // take(1) needs only the first answer, so other was never called.
    assertFalse(built)
    assertEquals(List(1, 2), search.take(2))
    assertTrue(built)
  }
}
