/*
 * Declares an empty package object for the backtrack package, adding no members.
 */
package edu.belrivan.cs.cs691f.hw

package object backtrack
