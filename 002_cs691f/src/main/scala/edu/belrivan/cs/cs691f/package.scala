/*
 * Declares the package object for cs691f, which currently adds no shared members.
 */
package edu.belrivan.cs

package object cs691f {
}
