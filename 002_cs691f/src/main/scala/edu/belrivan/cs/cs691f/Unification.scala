package edu.belrivan.cs.cs691f

object Unification {
  // occurs-in check: does the symbol x appear anywhere inside v?
  private def occursIn(x: Sym, v: Any): Boolean = v match {
    // Checked before Product, so a variable's own fields are never searched.
    case hs:HasSym => hs.sym == x
    case v:Product => v.productIterator.exists(e => occursIn(x, e))
    case other => false
  }

  // check for occurrence of the variable that
  // we're unifying on, and throw an exception in that case;
  // otherwise just extend subst with a binding from var to value
  // and then return that extended substitution...
  private def unifyVar(subst: Subst, x: HasSym, other: Any): Subst = {
       // leave this check in; need it to guarantee termination
       if (occursIn(x.sym, other))
          // Binding x to a term containing x, like Plus(x,1), would make an infinite term.
          throw new UnifyException(s"${x.sym} occurs in $other")
       else
          // The existing bindings' values get x replaced by other, then the x binding is added.
          subst.compose(Subst.singleton(x.sym, other))
  }

  /**
   * Attempt to unify lhs and rhs with respect to the substitution subst.
   * If successful, return the extended substitution.
   * 
   * @throws UnifyException if unification fails
   */
  def unifyRec(subst: Subst, pair: (Any,Any)): Subst = pair match {
      case (x1,y1) => {
       // Resolve both sides so variables that are already bound are compared by their values.
       val (lhs,rhs) = (subst(x1), subst(y1))

       (lhs, rhs) match {
       case (x:HasSym, y:HasSym) => 
              subst.compose(Subst.singleton(x.sym, y))
       case (x:HasSym, other) => unifyVar(subst, x, rhs)
       case (other, y:HasSym) => unifyVar(subst, y, lhs)

       // once we get to this point, we (a) prove to the
       // type checker that we have a Product on each side, but more
       // significantly (b) require a pre-check that both argument values are of the same class
        case (p:Product, q:Product) => 
         // Values of different classes never unify, even if they have the same arity.
         if (!p.canEqual(q))
                 throw new UnifyException(s"cannot unify $p and $q")
         else {
            // similar to SubstImpl.apply, extract the list of elements from
            // the two argument case class values, but zip them together, and
            // fold unifyRec over that list to get the subst that'll unify the
            // two case class values
            p.productIterator.zip(q.productIterator).foldLeft(subst)(unifyRec)
         }

         // if we get here, neither side is a Symbol, and both sides
         // (e.g., integers or strings) aren't equal so they won't unify
        case other => 
              if(lhs == rhs)
                     subst
              else
                     throw new UnifyException(s"$lhs != $rhs")
        }     
      }
  }

  /** Find the most general unifier for lhs and rhs.
   * 
   * @returns None if lhs and rhs do not unify;
   * Some(theta) if theta is a most general unifier of lhs and rhs otherwise.
   */
  def unify(lhs: Any, rhs: Any): Option[Subst] = 
    try {
      Some(unifyRec(Subst.empty, (lhs, rhs)))
    } catch {
      // Only UnifyException becomes None; other exceptions from reflection still propagate.
      case ue: UnifyException => None
    }
}
