/**
 * Sample source: an if with two returns, a && inside a conditional expression, and an abstract
 * class whose method has no body.
 */
class Complexity {
    int f(int x) { if (x > 0) { return 1; } return 0; }
    int g(int x, String s, java.util.List<String> l) { return x > 0 && s != null ? 1 : 2; }
}
abstract class B { abstract void g(); }
