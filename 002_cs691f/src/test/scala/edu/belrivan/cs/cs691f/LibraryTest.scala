/*
 * Checks the library's symbols, substitutions and unification through JUnit. Substitutions are
 * built from singletons and compose, applied to nested case classes and tuples, and read back
 * through lookup and asMap. Unify results are checked both as exact maps and by applying each one
 * to both sides of the equation.
 */
package edu.belrivan.cs.cs691f

import org.junit.Assert._
import org.junit.Test

case class V(sym: Sym) extends HasSym
case class Plus(a: Any, b: Any)
case class Times(a: Any, b: Any)

class LibraryTest {
  val x = V(Sym.fresh("x"))
  val y = V(Sym.fresh("y"))
  val z = V(Sym.fresh("z"))

  @Test def freshSymbolsAreDistinct(): Unit = {
    val syms = List.fill(3)(Sym.fresh("a"))
    assertEquals(3, syms.distinct.size)
  }

  @Test def applyRebuildsNestedCaseClassesAndTuples(): Unit = {
    val theta = Subst.singleton(x.sym, 1).compose(Subst.singleton(y.sym, Plus(2, 3)))
    assertEquals(Plus(1, Times(Plus(2, 3), z)), theta(Plus(x, Times(y, z))))
    assertEquals((1, (Plus(2, 3), "s")), theta((x, (y, "s"))))
    assertEquals(Some(1), theta.lookup(x.sym))
    assertEquals(None, Subst.empty.lookup(x.sym))
  }

  @Test def composeAppliesThisThenThat(): Unit = {
    assertEquals(Some(1), Subst.singleton(x.sym, 1).compose(Subst.singleton(x.sym, 2)).lookup(x.sym))
    // x maps to y and y maps to 1, so after composing x resolves to 1 as well: the second
    // substitution is applied into the values of the first.
    val theta = Subst.singleton(x.sym, y).compose(Subst.singleton(y.sym, 1))
    assertEquals(Map(x.sym -> 1, y.sym -> 1), theta.asMap)
  }

  /**
   * The .get throws when unify gives None, which fails the test; otherwise the result must make
   * both sides equal.
   */
  private def unifier(lhs: Any, rhs: Any): Subst = {
    val theta = Unification.unify(lhs, rhs).get
    assertEquals(theta(lhs), theta(rhs))
    theta
  }

  @Test def unifyGivesMostGeneralUnifiersOrNone(): Unit = {
    assertEquals(Map(x.sym -> 1, y.sym -> 1), unifier(Plus(x, y), Plus(y, 1)).asMap)
    assertEquals(Map(x.sym -> 5, y.sym -> 5, z.sym -> 5), unifier((x, y, z), (y, z, 5)).asMap)
    // occurs check
    assertEquals(None, Unification.unify(Plus(z, x), Plus(x, Plus(z, 1))))
    // clashes
    assertEquals(None, Unification.unify(Plus(x, 1), Plus(2, 3)))
    assertEquals(None, Unification.unify(Plus(x, 1), Times(x, 1)))
  }
}
