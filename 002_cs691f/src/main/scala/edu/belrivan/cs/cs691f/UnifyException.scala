package edu.belrivan.cs.cs691f

// ****************************************************************
// Unification
// ****************************************************************

// thrown when unification fails; unify catches it and reports failure as None
case class UnifyException(msg: String) extends RuntimeException(msg)
