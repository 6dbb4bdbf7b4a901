package edu.belrivan.cs.cs691f

/**
 * Substitutions.
 */
trait Subst {
  /** 
   * Returns an option for the value of the given var, if it appears
   * in this map.
   */
  def lookup(x: Sym): Option[Any]

  /** Returns the composition of this Subst and that Subst. */
  def compose(that: Subst): Subst

  /** Returns this Subst as a Map */
  def asMap: Map[Sym, Any]

  /**
   * Applies this substitution 
   */
  def apply[A](v: A): A
}

object Subst {
  /**
   * Binds only x, to v.
   */
  def singleton(x: Sym, v: Any): Subst = new SubstImpl(Map(x -> v))
  /**
   * Being a def, this builds a new SubstImpl with no bindings on every call.
   */
  def empty: Subst = new SubstImpl(Map.empty)
}
