/*
 * Pairs a Registro with its Aluno so both move as one value; it is built only within this package.
 */
package evnedor.android.data;

public class RegistroWithAluno {

    private final Registro registro;
    private final Aluno aluno;

    /**
     * Construtor
     */
    RegistroWithAluno(Registro registro, Aluno aluno) {
        this.registro = registro;
        this.aluno = aluno;
    }

    public Registro getRegistro() {
        return this.registro;
    }

    public Aluno getAluno() {
        return this.aluno;
    }

}
