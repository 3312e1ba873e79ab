package br.com.cyrenex.app;

/** Endereço do servidor para todas as chamadas; o padrão é stubs/server.py nesta máquina. */
public class ApiConfig {
    public static String BASE_URL = "http://127.0.0.1:8787";
}
