/*
 * Keeps the student list and their photos on the device up to date from a background thread. Each
 * pass of the loop refreshes the student list through the service into the database handler once
 * more than four hours have passed since the last successful sync. It then downloads every listed
 * photo missing from the cache directory and waits on a private lock for up to five minutes.
 * wakeUp notifies that lock so a pass starts early, and interrupting the thread ends the loop.
 * Each photo download tries the web server up to three times before the error is passed on.
 */
package evnedor.android.service;

import evnedor.android.BuildConfig;
import evnedor.android.core.Constants;
import evnedor.android.data.Aluno;
import evnedor.android.data.DatabaseHandler;
import evnedor.commons.exception.HttpException;
import evnedor.commons.utils.FileUtils;
import evnedor.commons.utils.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class AlunosSincThread extends Thread {

    /**
     * In milliseconds: 1000 * 60 * 60 * 4 = 14,400,000, which fits in int arithmetic.
     */
    private static final long ALUNOS_SINC_INTERVAL = (1000 * 60) * 60 * 4; // 4 horas

    private final Object lock = new Object();

    private final MessageService service;
    /**
     * Starts at 0, so the first pass syncs; it is set only after a non-null list is stored, so an
     * error or a null list is retried on the next pass.
     */
    private long lastAlunosSinc;

    AlunosSincThread(MessageService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            // Enquanto não for interrompida
            while (!isInterrupted()) {

                // Sincroniza alunos
                if (System.currentTimeMillis() - this.lastAlunosSinc > ALUNOS_SINC_INTERVAL) this.sincAlunos();

                // Sincroniza imagens
                this.sincImagens();

                // Aguarda notificação ou thread comum de verificação (5min)
                synchronized (this.lock) {
                    // 300000 ms is five minutes; a wakeUp notify or a spurious wakeup ends the
                    // wait early.
                    this.lock.wait(300000);
                }
            }
        } catch (InterruptedException e) {

            // Thread interrompida
            e.printStackTrace();
        }
    }

    private void sincImagens() {
        // The outer catch covers a failure while listing the photos; the inner one skips a single
        // failed photo so the others are still tried.
        try {

            // Para cada foto de aluno do celular
            for (String foto : DatabaseHandler.getInstance(this.service).listFotosAlunos()) {

                // Reconhece erros
                try {

                    // Cria o arquivo
                    File file = new File(this.service.getCacheDir(), foto + ".jpg");

                    // Verifica se ainda nao existe
                    if (!file.exists()) {

                        // Efetua o download da imagem
                        byte[] img = this.downloadFoto(foto);

                        // Salva a imagem em arquivo
                        FileUtils.writeByteArrayToFile(file, img);
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private byte[] downloadFoto(String id) throws IOException, NoSuchAlgorithmException, KeyManagementException, HttpException {
        // Default timeout of 60000 ms, one minute.
        return downloadFoto(id, 60000);
    }

    public static byte[] downloadFoto(String id, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException, HttpException {
        return downloadFoto(id, timeout, 1);
    }

    /**
     * attempt starts at 1 and each IOException or HttpException recurses with attempt + 1, so
     * attempts 1, 2 and 3 are made and the third failure is rethrown; other exception types are
     * not retried.
     */
    private static byte[] downloadFoto(String id, int timeout, int attempt) throws IOException, KeyManagementException, NoSuchAlgorithmException, HttpException {
        try {
            // The base URL comes from the app version's web server for the build's skin and is
            // looked up again on each attempt.
            return downloadFoto(Constants.getAppVersion().getWebServer(BuildConfig.APP_SKIN), id, timeout);
        } catch (IOException | HttpException e) {
            if (attempt < 3)
                return downloadFoto(id, timeout, ++attempt);
            else
                throw e;
        }
    }

    private static byte[] downloadFoto(String webServer, String id, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException, HttpException {
        // For example, id 42 requests the server base URL followed by imagem?id=42.
        return UrlUtils.download(webServer + "imagem?id=" + id, timeout);
    }

    private void sincAlunos() {

        try {

            // Consulta a lista de alunos
            List<Aluno> alunos = this.service.getAlunos();

            // Verifica se voltou a lista
            if (alunos != null) {

                // Sincroniza
                DatabaseHandler.getInstance(this.service).sincAlunos(alunos);

                // Atualiza a data da ultima sinc
                this.lastAlunosSinc = System.currentTimeMillis();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * notify only wakes the loop while it is waiting; a call made during a pass does not shorten
     * the next wait.
     */
    void wakeUp() {
        synchronized (this.lock) {
            this.lock.notify();
        }
    }

}
