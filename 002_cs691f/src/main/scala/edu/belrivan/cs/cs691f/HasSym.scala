package edu.belrivan.cs.cs691f

// values that carry a symbol act as unification variables
trait HasSym { val sym: Sym }
