package edu.belrivan.cs.cs691f

import scala.reflect.runtime.{universe => ru}

// substitution is represented as a map from symbols to values
private class SubstImpl(binds: Map[Sym,Any]) extends Subst {
  // convert to string by converting map to string
  override def toString: String = binds.toString()

  // lookup is just map lookup
  def lookup(x: Sym): Option[Any] = binds.get(x)

  // this substitution (theta1) composed with that one (theta2, passed as argument),
  // yielding the substitution that has the same effect as
  // applying theta1 and then theta2
  // 
  // first should apply that to all elements of binds
  // then add in all elements of that.asMap
  def compose(that: Subst): Subst =
       // Keys in binds are kept over the same keys in that. Example: binds {x -> y} composed with
       // {y -> 1} gives {x -> 1, y -> 1}.
       new SubstImpl(that.asMap ++ binds.mapValues{v => that.apply(v)})

  // return the underlying map of the substitution
  def asMap: Map[Sym,Any] = binds

  // apply substitution to a value to produce a new value
  import ru._  // reflection/reification

  def apply[B](target: B): B = target match {
    case hs:HasSym => lookup(hs.sym) match {
      // if hs is a variable, look it up in the substitution
      case None => target
      // The cast is unchecked because of erasure, so a bound value of the wrong type only fails
      // where it is used.
      case Some(w:Any) => w.asInstanceOf[B]
    }
    // Zero-arity products such as case objects fall through to the last case and are returned
    // unchanged.
    case p:Product if p.productArity != 0 =>
      // does this:
      //    Plus(t1,t2) --> Plus(apply(theta)(t1),apply(theta)(t2))
      // or anything analogous for a case class or tuple type

      // scala reflection boilerplate to get access to a constructor for the
      // concrete case class
      val m = runtimeMirror(p.getClass.getClassLoader)
      val im = m.reflect[Any](p)(scala.reflect.ClassTag.Any)

      // Non-static classes need an outer instance that the constructor call below cannot supply.
      if(!im.symbol.isStatic) {
        // make sure it's a statically accessible concrete case class
        throw new UnsupportedOperationException(
          "substitution only works with static classes")
      }

      val cm = m.reflectClass(im.symbol)

      // Expects exactly one constructor whose parameters match productIterator in order.
      val ctor = cm.symbol.toType.declaration(nme.CONSTRUCTOR).asMethod

      val ctorm = cm.reflectConstructor(ctor)

      // get a list of the elements of p, each to subst into
      val elts = p.productIterator.map{ x => apply(x) }.toList

      // call constructor with the new (i.e., subst'd) elements and return
      ctorm.apply(elts :_*).asInstanceOf[B]

    // otherwise (e.g., integer or string):
    //
    //   anything that's not a case class or tuple will just
    //   be returned unchanged
    case _ => target
  }
}
