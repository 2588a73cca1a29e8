/*
 * The two states of a record: still to send, or sent.
 */
package evnedor.android.data;

public enum RegistroStatus {
    A_ENVIAR,
    ENVIADO;
}
