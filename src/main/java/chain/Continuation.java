package chain;

/** Folgeschritt einer Task-Kette */
public interface Continuation {
}
