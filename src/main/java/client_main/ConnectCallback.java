package client_main;

import client.Server;

/**
 * What DistributePortSocket reports once the room server is reached or the connection failed.
 */
interface ConnectCallback {
    enum ERROR_CODE {
        CONNECT_ERROR,
        ACTION_ERROR,
        VERSION_ERROR,
        DISTRIBUTED_PORT_FORMAT_ERROR,
    }

    void startGame(Server server);

    void connectError(ERROR_CODE code, String errorMessage, String updateURL, String gameType);
}
