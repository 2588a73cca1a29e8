package evnedor.android.data;

import evnedor.android.service.EvneDorClient;
import evnedor.android.service.MessageService;
import evnedor.core.enums.UsuarioTipo;

import timber.log.Timber;

/**
 * Background loop that sends pending turnstile records and delivery confirmations, then waits up
 * to one minute or until wakeUp() is called.
 */
public class DatabaseThread extends Thread {

    private static final String TAG = "DatabaseThread";

    private final Object lock = new Object();

    private final DatabaseHandler database;
    private final MessageService service;
    private final int clientType;

    /**
     * Construtor
     *
     * @param service    Serviço principal
     * @param clientType Perfil de atuaçao
     */
    public DatabaseThread(MessageService service, int clientType) {
        this.clientType = clientType;
        this.service = service;
        this.database = DatabaseHandler.getInstance(service);
    }

    @Override
    public void run() {
        try {
            // Enquanto não for interrompida
            while (!isInterrupted()) {

                // Verifica se existe algo para enviar
                this.sendResponses();

                // Aguarda notificação ou thread comum de verificação (1min)
                synchronized (this.lock) {
                    // Waits 60000 ms (one minute) or until notified. A wakeUp() made while
                    // sendResponses() is running is lost, so that work waits for the next cycle.
                    this.lock.wait(60000);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void sendResponses() {
        try {
            // Caso seja uma catraça
            if (UsuarioTipo.APP_CATRACA.match(this.clientType)) {

                // Processa as entradas e saídas
                this.processaCatraca();
            }

            // Processa as entregas
            this.processaEntregas();
        } catch (Throwable e) {
            // Catching Throwable keeps one failed pass from ending the thread, so the next cycle
            // tries again.
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * Processa as confirmações de entrega
     */

    private void processaEntregas() {

        // Para cada ClipRecebido a enviar confirmacao
        for (ClipRecebido recebido : this.database.listParaConfirmacaoEntrega()) {
            EvneDorClient.getInstance().sendSetEntregue(this.service, recebido.getId(), recebido.getEnvio());
        }

    }

    /**
     * Only records the service reports as sent are marked. The rest stay unmarked for a later
     * pass.
     */
    private void processaCatraca() {

        // Para cada registro a enviar
        for (Registro registro : this.database.listRegistros()) {

            // Envia o registro e verifica se foi enviado
            if (this.service.sendRegistroFrequencia(registro.getAluno(), registro.getData(), registro.getSentido())) {

                // Marca como enviado
                this.database.setRegistroEnviado(registro.getId());
            }

        }

    }

    /**
     * Acorda a thread
     */
    public void wakeUp() {

        // Notifica os objetos em lock
        synchronized (this.lock) {
            this.lock.notify();
        }
    }

}
