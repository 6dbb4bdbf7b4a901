package edu.belrivan.cs.cs691f

// symbols are "generated" by their string name and a unique number
private case class SymImpl(x: String, n: Int) extends Sym {
  override def toString: String = x + "." + n
}

trait Sym

// companion object provides a factory for producing new symbols as needed
object Sym {
  private var next: Int = 0
  def fresh(x: String): Sym = {
    // Every name shares one counter, so fresh("x") called twice gives x.0 and then x.1.
    val n = next
    next += 1
    SymImpl(x, n)
  }
}
