// Stand-in for Folia's RegionizedServer: its presence tells bStats that the server is Folia.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
    private RegionizedServer() {
    }
}
