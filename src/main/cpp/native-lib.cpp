/*
 * native-lib: the app's JNI library. It keeps a table of the LED controllers found on the network
 * and talks to them over UDP, through one socket bound to an ephemeral port; every reply comes
 * back to that socket and is read by the receive thread.
 *
 * Search address: H803_HOST (default the broadcast address 255.255.255.255), port H803_PORT
 * (default 48803), both read from the environment at each search.
 *
 * Datagram layout. Every datagram starts with byte 0 = 'H' (0x48) and byte 1 = the command;
 * multi-byte fields are little-endian.
 * App -> search address:
 *   0x01 SEARCH         no payload
 * App -> a controller (the address and port its search reply came from):
 *   0x02 INFO           speed u8, bright u8, wid u16, hei u16, language u8
 *   0x03 SPEED_BRIGHT   speed u8, bright u8
 *   0x04 PLAY           file u16, bLog u8, count u8, sel[count]
 *                       (bLog 1: the act is sel[file]; bLog 0: file is the act number)
 *   0x05 WIFI_BLOCK     128 bytes: SSID[32], password[32], AP SSID[32], AP password[32]
 *   0x06 WIFI_MODE      mode u8 (0 Station, 1 AP, 2 Station + AP), universe u16
 *   0x07 UPGRADE        no payload
 *   0x08 COMMAND        cmd u8 (0xe4 restores the factory state)
 *   0x09 CLK_IC         share u8, icType u8, clk i32, single u8, rgb i32
 *   0x0a SCULPT         wid u16, hei u16, mode u8 (preset wiring 0..7)
 *   0x0b SCULPT_CUSTOM  frame, data = the wiring offsets, i16 each
 *   0x0c DMX            frame, data = 3 bytes per LED
 *   0x0d DOODLE         frame, data = 3 bytes per LED
 *                       frame: id u16, part u16, parts u16, total u32, then bytes
 *                       part * 1400 .. of the data (at most 1400); an empty frame is one part
 *   0x10 ACT_CHUNK      act u16, seq u16, count u16, total u32, nameLen u8,
 *                       name (UTF-16LE, nameLen bytes), then bytes seq * 1024 .. of the act
 *                       (at most 1024). Each chunk waits for its ACK (200 ms, 5 tries).
 * Controller -> app (to the address the datagram came from):
 *   0x81 FOUND          version u16, universe u16, mode u8, SSID[32], AP SSID[32]
 *                       (UTF-8, NUL padded)
 *   0x82 NAMES          repeated: slot u8, len u8, name (UTF-16LE, len bytes)
 *   0x90 ACK            act u16, seq u16
 */
#include <jni.h>

#include <arpa/inet.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>

#include <algorithm>
#include <atomic>
#include <chrono>
#include <condition_variable>
#include <cstdint>
#include <cstdlib>
#include <cstring>
#include <fstream>
#include <iterator>
#include <mutex>
#include <string>
#include <thread>
#include <vector>

namespace {

const uint8_t MAGIC = 0x48;
enum : uint8_t {
    CMD_SEARCH = 0x01, CMD_INFO = 0x02, CMD_SPEED_BRIGHT = 0x03, CMD_PLAY = 0x04,
    CMD_WIFI_BLOCK = 0x05, CMD_WIFI_MODE = 0x06, CMD_UPGRADE = 0x07, CMD_COMMAND = 0x08,
    CMD_CLK_IC = 0x09, CMD_SCULPT = 0x0a, CMD_SCULPT_CUSTOM = 0x0b, CMD_DMX = 0x0c,
    CMD_DOODLE = 0x0d, CMD_ACT_CHUNK = 0x10,
    REP_FOUND = 0x81, REP_NAMES = 0x82, REP_ACK = 0x90
};
const char *DEFAULT_HOST = "255.255.255.255";
const int DEFAULT_PORT = 48803;
const size_t FRAME_PART = 1400;
const size_t ACT_CHUNK = 1024;
const int ACK_TIMEOUT_MS = 200;
const int ACK_TRIES = 5;
const int NAME_SLOTS = 72;

typedef std::vector<uint8_t> Bytes;

struct Controller {
    sockaddr_in addr;
    std::string ssid, ap;
    int version = 0, universe = 0, mode = 0;
    bool check = true;
};

// State that threads use lives on the heap and is never destroyed, since the receive and send
// threads may still run while the process exits.
std::mutex tableMx;                     // guards table, names and info
std::vector<Controller> &table = *new std::vector<Controller>;
std::u16string *names = new std::u16string[NAME_SLOTS];
bool haveInfo = false;
Bytes &info = *new Bytes;

std::mutex sockMx;
int sock = -1;

std::mutex threadMx;                    // guards the receive thread, the activity and its method
std::thread *recvThread = nullptr;
std::atomic<bool> *recvRun = nullptr;  // the running thread's flag; false tells it to end
JavaVM *jvm = nullptr;
jobject activity = nullptr;
jmethodID setNameId = nullptr;

std::mutex ackMx;                       // guards the chunk waiting for acknowledgements
std::condition_variable &ackCv = *new std::condition_variable;
int ackAct = -1, ackSeq = -1;
std::vector<sockaddr_in> &ackPending = *new std::vector<sockaddr_in>;

std::mutex sendMx;                      // guards sendThread
std::thread *sendThread = nullptr;
std::atomic<int> sendGen(0);
std::atomic<int> sendRet(-1);
std::atomic<uint16_t> frameId(0);

void put16(Bytes &b, int v) { b.push_back(v & 0xff); b.push_back((v >> 8) & 0xff); }
void put32(Bytes &b, int64_t v) { for (int i = 0; i < 4; i++) b.push_back((v >> (8 * i)) & 0xff); }
int get16(const uint8_t *p) { return p[0] | (p[1] << 8); }
Bytes header(uint8_t cmd) { return Bytes{MAGIC, cmd}; }
bool sameAddr(const sockaddr_in &a, const sockaddr_in &b) {
    return a.sin_addr.s_addr == b.sin_addr.s_addr && a.sin_port == b.sin_port;
}

int getSocket() {
    std::lock_guard<std::mutex> lk(sockMx);
    if (sock < 0) {
        int fd = socket(AF_INET, SOCK_DGRAM, 0);
        if (fd < 0) return -1;
        int on = 1;
        setsockopt(fd, SOL_SOCKET, SO_BROADCAST, &on, sizeof(on));
        sockaddr_in local{};
        local.sin_family = AF_INET;
        local.sin_addr.s_addr = htonl(INADDR_ANY);
        local.sin_port = 0;
        if (bind(fd, (sockaddr *) &local, sizeof(local)) < 0) {
            close(fd);
            return -1;
        }
        sock = fd;
    }
    return sock;
}

void sendTo(const sockaddr_in &to, const Bytes &b) {
    int fd = getSocket();
    if (fd >= 0) sendto(fd, b.data(), b.size(), 0, (const sockaddr *) &to, sizeof(to));
}

std::vector<sockaddr_in> targets(bool checkedOnly) {
    std::lock_guard<std::mutex> lk(tableMx);
    std::vector<sockaddr_in> v;
    for (auto &c : table)
        if (c.check || !checkedOnly) v.push_back(c.addr);
    return v;
}

bool controllerAt(int i, sockaddr_in &addr) {
    std::lock_guard<std::mutex> lk(tableMx);
    if (i < 0 || i >= (int) table.size()) return false;
    addr = table[i].addr;
    return true;
}

void sendChecked(const Bytes &b) {
    for (auto &a : targets(true)) sendTo(a, b);
}

/** Sends data as one frame command to the checked controllers, in numbered parts. */
void sendFrame(uint8_t cmd, const Bytes &data) {
    std::vector<sockaddr_in> to = targets(true);
    int id = frameId++;
    int parts = std::max<size_t>(1, (data.size() + FRAME_PART - 1) / FRAME_PART);
    for (int p = 0; p < parts; p++) {
        Bytes b = header(cmd);
        put16(b, id);
        put16(b, p);
        put16(b, parts);
        put32(b, data.size());
        size_t off = p * FRAME_PART, n = std::min(FRAME_PART, data.size() - std::min(off, data.size()));
        b.insert(b.end(), data.begin() + off, data.begin() + off + n);
        for (auto &a : to) sendTo(a, b);
    }
}

void search() {
    const char *host = getenv("H803_HOST");
    const char *port = getenv("H803_PORT");
    if (host == nullptr || *host == 0) host = DEFAULT_HOST;
    int p = port != nullptr ? atoi(port) : 0;
    if (p <= 0 || p > 65535) p = DEFAULT_PORT;
    sockaddr_in to{};
    to.sin_family = AF_INET;
    to.sin_port = htons(p);
    if (inet_pton(AF_INET, host, &to.sin_addr) != 1) {
        addrinfo hints{}, *res = nullptr;
        hints.ai_family = AF_INET;
        hints.ai_socktype = SOCK_DGRAM;
        if (getaddrinfo(host, nullptr, &hints, &res) != 0 || res == nullptr) return;
        to.sin_addr = ((sockaddr_in *) res->ai_addr)->sin_addr;
        freeaddrinfo(res);
    }
    sendTo(to, header(CMD_SEARCH));
}

/** UTF-8 (NUL ends it) to UTF-16; a byte that is not valid UTF-8 is taken as Latin-1. */
std::u16string fromUtf8(const std::string &s) {
    std::u16string out;
    size_t i = 0, n = s.size();
    while (i < n && s[i] != 0) {
        uint8_t c = s[i];
        int len = c < 0x80 ? 1 : (c >> 5) == 6 ? 2 : (c >> 4) == 14 ? 3 : (c >> 3) == 30 ? 4 : 0;
        uint32_t cp = len == 1 ? c : len == 2 ? (c & 0x1f) : len == 3 ? (c & 0x0f) : (c & 0x07);
        bool ok = len > 0 && i + len <= n;
        for (int k = 1; ok && k < len; k++) {
            uint8_t d = s[i + k];
            ok = (d & 0xc0) == 0x80;
            cp = (cp << 6) | (d & 0x3f);
        }
        if (!ok) {
            out.push_back(c);
            i++;
            continue;
        }
        if (cp >= 0x10000) {
            cp -= 0x10000;
            out.push_back(0xd800 + (cp >> 10));
            out.push_back(0xdc00 + (cp & 0x3ff));
        } else {
            out.push_back(cp);
        }
        i += len;
    }
    return out;
}

jstring toJava(JNIEnv *env, const std::u16string &s) {
    return env->NewString((const jchar *) s.data(), s.size());
}

/** Up to max bytes of the array (none when it is null), never more than it holds. */
Bytes fromArray(JNIEnv *env, jbyteArray a, int max) {
    if (a == nullptr || max <= 0) return Bytes();
    int n = std::min<int>(max, env->GetArrayLength(a));
    Bytes b(n);
    if (n > 0) env->GetByteArrayRegion(a, 0, n, (jbyte *) b.data());
    return b;
}

void callSetName() {
    JNIEnv *env = nullptr;
    if (jvm == nullptr || jvm->GetEnv((void **) &env, JNI_VERSION_1_6) != JNI_OK) return;
    jobject act;
    jmethodID mid;
    {
        std::lock_guard<std::mutex> lk(threadMx);
        act = activity != nullptr ? env->NewLocalRef(activity) : nullptr;
        mid = setNameId;
    }
    if (act == nullptr || mid == nullptr) return;
    env->CallVoidMethod(act, mid, 0);
    if (env->ExceptionCheck()) {
        env->ExceptionDescribe();
        env->ExceptionClear();
    }
    env->DeleteLocalRef(act);
}

void onFound(const sockaddr_in &from, const uint8_t *p, size_t n) {
    if (n < 5 + 64) return;
    Controller c;
    c.addr = from;
    c.version = get16(p);
    c.universe = get16(p + 2);
    c.mode = p[4];
    c.ssid.assign((const char *) p + 5, strnlen((const char *) p + 5, 32));
    c.ap.assign((const char *) p + 37, strnlen((const char *) p + 37, 32));
    Bytes sendInfo;
    {
        std::lock_guard<std::mutex> lk(tableMx);
        for (auto &t : table)
            if (sameAddr(t.addr, from)) {
                c.check = t.check;
                t = c;
                return;
            }
        table.push_back(c);
        if (haveInfo) sendInfo = info;
    }
    if (!sendInfo.empty()) sendTo(from, sendInfo);
}

void onNames(const uint8_t *p, size_t n) {
    {
        std::lock_guard<std::mutex> lk(tableMx);
        size_t i = 0;
        while (i + 2 <= n) {
            int slot = p[i], len = p[i + 1];
            if (i + 2 + len > n) break;
            if (slot < NAME_SLOTS) {
                std::u16string s;
                for (int k = 0; k + 1 < len; k += 2) s.push_back(get16(p + i + 2 + k));
                names[slot] = s;
            }
            i += 2 + len;
        }
    }
    callSetName();
}

void onAck(const sockaddr_in &from, const uint8_t *p, size_t n) {
    if (n < 4) return;
    std::lock_guard<std::mutex> lk(ackMx);
    if (get16(p) != ackAct || get16(p + 2) != ackSeq) return;
    for (auto it = ackPending.begin(); it != ackPending.end(); ++it)
        if (sameAddr(*it, from)) {
            ackPending.erase(it);
            break;
        }
    ackCv.notify_all();
}

void receiveLoop(std::atomic<bool> *run) {
    JNIEnv *env = nullptr;
    bool attached = jvm != nullptr &&
                    jvm->AttachCurrentThreadAsDaemon((void **) &env, nullptr) == JNI_OK;
    int fd = getSocket();
    std::vector<uint8_t> buf(65536);
    while (*run && fd >= 0) {
        pollfd pfd{fd, POLLIN, 0};
        if (poll(&pfd, 1, 100) <= 0) continue;
        sockaddr_in from{};
        socklen_t fl = sizeof(from);
        ssize_t n = recvfrom(fd, buf.data(), buf.size(), 0, (sockaddr *) &from, &fl);
        if (n < 2 || buf[0] != MAGIC) continue;
        const uint8_t *p = buf.data() + 2;
        size_t len = n - 2;
        switch (buf[1]) {
            case REP_FOUND: onFound(from, p, len); break;
            case REP_NAMES: onNames(p, len); break;
            case REP_ACK: onAck(from, p, len); break;
            default: break;
        }
    }
    if (attached) jvm->DetachCurrentThread();
    delete run;
}

/** Sends one act in acknowledged chunks to the given controllers; returns false on a failure. */
bool sendAct(int gen, int actNum, const std::u16string &name, const Bytes &data,
             const std::vector<sockaddr_in> &to) {
    int count = std::max<size_t>(1, (data.size() + ACT_CHUNK - 1) / ACT_CHUNK);
    Bytes nameBytes;
    for (size_t i = 0; i < name.size() && nameBytes.size() + 2 <= 254; i++) put16(nameBytes, name[i]);
    for (int seq = 0; seq < count; seq++) {
        Bytes b = header(CMD_ACT_CHUNK);
        put16(b, actNum);
        put16(b, seq);
        put16(b, count);
        put32(b, data.size());
        b.push_back(nameBytes.size());
        b.insert(b.end(), nameBytes.begin(), nameBytes.end());
        size_t off = seq * ACT_CHUNK, n = std::min(ACT_CHUNK, data.size() - std::min(off, data.size()));
        b.insert(b.end(), data.begin() + off, data.begin() + off + n);
        {
            std::lock_guard<std::mutex> lk(ackMx);
            ackAct = actNum & 0xffff;
            ackSeq = seq;
            ackPending = to;
        }
        bool done = false;
        for (int t = 0; t < ACK_TRIES && !done; t++) {
            std::vector<sockaddr_in> pending;
            {
                std::lock_guard<std::mutex> lk(ackMx);
                pending = ackPending;
            }
            for (auto &a : pending) sendTo(a, b);
            std::unique_lock<std::mutex> lk(ackMx);
            done = ackCv.wait_for(lk, std::chrono::milliseconds(ACK_TIMEOUT_MS),
                                  [] { return ackPending.empty(); });
        }
        if (!done) return false;
        if (sendGen == gen) sendRet = seq + 1;
    }
    return true;
}

}  // namespace

extern "C" {

// ---------------------------------------------------------------- MainActivity

JNIEXPORT void JNICALL
Java_com_dorneto_h803wifi_MainActivity_CreateReceiveThread(JNIEnv *env, jobject thiz) {
    {
        // A (new) main activity starts afresh: controllers and names come from this search.
        std::lock_guard<std::mutex> lk(tableMx);
        table.clear();
        for (int i = 0; i < NAME_SLOTS; i++) names[i].clear();
    }
    {
        std::lock_guard<std::mutex> lk(threadMx);
        if (jvm == nullptr) env->GetJavaVM(&jvm);
        if (activity != nullptr) env->DeleteGlobalRef(activity);
        activity = env->NewGlobalRef(thiz);
        jclass cls = env->GetObjectClass(thiz);
        setNameId = env->GetMethodID(cls, "SetName", "(I)V");
        if (env->ExceptionCheck()) {
            env->ExceptionClear();
            setNameId = nullptr;
        }
        env->DeleteLocalRef(cls);
        if (recvThread == nullptr) {
            getSocket();
            recvRun = new std::atomic<bool>(true);
            recvThread = new std::thread(receiveLoop, recvRun);
        }
    }
    search();
}

JNIEXPORT void JNICALL
Java_com_dorneto_h803wifi_MainActivity_SetThreadEnd(JNIEnv *env, jobject) {
    std::thread *t;
    {
        std::lock_guard<std::mutex> lk(threadMx);
        t = recvThread;
        recvThread = nullptr;
        if (recvRun != nullptr) *recvRun = false;
        recvRun = nullptr;
    }
    if (t != nullptr) {
        t->join();
        delete t;
    }
    std::lock_guard<std::mutex> lk(threadMx);
    if (activity != nullptr && recvThread == nullptr) {
        env->DeleteGlobalRef(activity);
        activity = nullptr;
        setNameId = nullptr;
    }
}

JNIEXPORT void JNICALL
Java_com_dorneto_h803wifi_MainActivity_FindDevice(JNIEnv *, jobject) {
    search();
}

JNIEXPORT void JNICALL
Java_com_dorneto_h803wifi_MainActivity_SetInfo(JNIEnv *, jobject, jbyte speed, jbyte bright,
                                                jint wid, jint height, jbyte language) {
    Bytes b = header(CMD_INFO);
    b.push_back(speed);
    b.push_back(bright);
    put16(b, wid);
    put16(b, height);
    b.push_back(language);
    {
        std::lock_guard<std::mutex> lk(tableMx);
        info = b;
        haveInfo = true;
    }
    for (auto &a : targets(false)) sendTo(a, b);
}

JNIEXPORT void JNICALL
Java_com_dorneto_h803wifi_MainActivity_SetSpeedBright(JNIEnv *, jobject, jbyte speed, jbyte bright) {
    Bytes b = header(CMD_SPEED_BRIGHT);
    b.push_back(speed);
    b.push_back(bright);
    sendChecked(b);
}

JNIEXPORT void JNICALL
Java_com_dorneto_h803wifi_MainActivity_SetFile(JNIEnv *env, jobject, jint file, jboolean bLog,
                                                jbyte fileNum, jbyteArray sel) {
    Bytes s = fromArray(env, sel, fileNum & 0xff);
    Bytes b = header(CMD_PLAY);
    put16(b, file);
    b.push_back(bLog ? 1 : 0);
    b.push_back(s.size());
    b.insert(b.end(), s.begin(), s.end());
    sendChecked(b);
}

JNIEXPORT jstring JNICALL
Java_com_dorneto_h803wifi_MainActivity_GetName(JNIEnv *env, jobject, jint file) {
    std::u16string s;
    {
        std::lock_guard<std::mutex> lk(tableMx);
        if (file >= 0 && file < NAME_SLOTS) s = names[file];
    }
    return toJava(env, s);
}

// ---------------------------------------------------------------- DeviceManager

JNIEXPORT void JNICALL
Java_com_dorneto_h803wifi_DeviceManager_FindDevice(JNIEnv *, jobject, jboolean clear) {
    if (clear) {
        std::lock_guard<std::mutex> lk(tableMx);
        table.clear();
    }
    search();
}

JNIEXPORT jshort JNICALL
Java_com_dorneto_h803wifi_DeviceManager_GetDeviceNum(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> lk(tableMx);
    return (jshort) table.size();
}

#define DEVICE_FIELD(index, field, none)                                  \
    std::lock_guard<std::mutex> lk(tableMx);                              \
    if (index < 0 || index >= (int) table.size()) return none;            \
    return table[index].field;

JNIEXPORT jshort JNICALL
Java_com_dorneto_h803wifi_DeviceManager_GetVersion(JNIEnv *, jobject, jint index) {
    DEVICE_FIELD(index, version, 0)
}

JNIEXPORT jshort JNICALL
Java_com_dorneto_h803wifi_DeviceManager_GetUniverse(JNIEnv *, jobject, jint index) {
    DEVICE_FIELD(index, universe, 0)
}

JNIEXPORT jshort JNICALL
Java_com_dorneto_h803wifi_DeviceManager_GetWifiMode(JNIEnv *, jobject, jint index) {
    DEVICE_FIELD(index, mode, 0)
}

JNIEXPORT jboolean JNICALL
Java_com_dorneto_h803wifi_DeviceManager_GetCheck(JNIEnv *, jobject, jint index) {
    DEVICE_FIELD(index, check, JNI_FALSE)
}

JNIEXPORT void JNICALL
Java_com_dorneto_h803wifi_DeviceManager_SetCheck(JNIEnv *, jobject, jint index, jboolean flag) {
    std::lock_guard<std::mutex> lk(tableMx);
    if (index >= 0 && index < (int) table.size()) table[index].check = flag;
}

/** A text field of controller index as a Java string, "" when there is none. */
static jstring deviceText(JNIEnv *env, int index, std::string Controller::*field) {
    std::string s;
    {
        std::lock_guard<std::mutex> lk(tableMx);
        if (index >= 0 && index < (int) table.size()) s = table[index].*field;
    }
    return toJava(env, fromUtf8(s));
}

JNIEXPORT jstring JNICALL
Java_com_dorneto_h803wifi_DeviceManager_GetSSID(JNIEnv *env, jobject, jint index) {
    return deviceText(env, index, &Controller::ssid);
}

JNIEXPORT jstring JNICALL
Java_com_dorneto_h803wifi_DeviceManager_GetAP(JNIEnv *env, jobject, jint index) {
    return deviceText(env, index, &Controller::ap);
}

JNIEXPORT void JNICALL
Java_com_dorneto_h803wifi_DeviceManager_SetSSIDAP(JNIEnv *env, jobject, jbyteArray buff, jint index) {
    Bytes block = fromArray(env, buff, 128);
    block.resize(128, 0);
    sockaddr_in to;
    {
        // The table follows the new names at once; the next search reply confirms them.
        std::lock_guard<std::mutex> lk(tableMx);
        if (index < 0 || index >= (int) table.size()) return;
        to = table[index].addr;
        const char *s = (const char *) &block[0], *a = (const char *) &block[64];
        if (*s != 0) table[index].ssid.assign(s, strnlen(s, 32));
        if (*a != 0) table[index].ap.assign(a, strnlen(a, 32));
    }
    Bytes b = header(CMD_WIFI_BLOCK);
    b.insert(b.end(), block.begin(), block.end());
    sendTo(to, b);
}

JNIEXPORT void JNICALL
Java_com_dorneto_h803wifi_DeviceManager_SetWIFIMode(JNIEnv *, jobject, jint index, jint mode,
                                                     jint universe) {
    sockaddr_in to;
    {
        std::lock_guard<std::mutex> lk(tableMx);
        if (index < 0 || index >= (int) table.size()) return;
        to = table[index].addr;
        table[index].mode = mode & 0xff;
        table[index].universe = universe & 0xffff;
    }
    Bytes b = header(CMD_WIFI_MODE);
    b.push_back(mode);
    put16(b, universe);
    sendTo(to, b);
}

JNIEXPORT void JNICALL
Java_com_dorneto_h803wifi_DeviceManager_SetUpgrade(JNIEnv *, jobject, jint index) {
    sockaddr_in to;
    if (controllerAt(index, to)) sendTo(to, header(CMD_UPGRADE));
}

JNIEXPORT void JNICALL
Java_com_dorneto_h803wifi_DeviceManager_SetCommand(JNIEnv *, jobject, jbyte cmd) {
    Bytes b = header(CMD_COMMAND);
    b.push_back(cmd);
    sendChecked(b);
}

// ---------------------------------------------------------------- ActivitySet, ActivitySculpt

JNIEXPORT void JNICALL
Java_com_dorneto_h803wifi_ActivitySet_SetClkIC(JNIEnv *, jobject, jbyte share, jbyte icType,
                                                jint clkValue, jbyte single, jint rgb) {
    Bytes b = header(CMD_CLK_IC);
    b.push_back(share);
    b.push_back(icType);
    put32(b, clkValue);
    b.push_back(single);
    put32(b, rgb);
    sendChecked(b);
}

JNIEXPORT void JNICALL
Java_com_dorneto_h803wifi_ActivitySet_SetSculpt(JNIEnv *, jobject, jint wid, jint hei, jint sculptMode) {
    Bytes b = header(CMD_SCULPT);
    put16(b, wid);
    put16(b, hei);
    b.push_back(sculptMode);
    sendChecked(b);
}

JNIEXPORT void JNICALL
Java_com_dorneto_h803wifi_ActivitySculpt_SetSculpt(JNIEnv *env, jobject, jshortArray buffer, jint len) {
    int n = buffer == nullptr || len <= 0 ? 0 : std::min<int>(len, env->GetArrayLength(buffer));
    std::vector<jshort> s(n);
    if (n > 0) env->GetShortArrayRegion(buffer, 0, n, s.data());
    Bytes data;
    for (jshort v : s) put16(data, v);
    sendFrame(CMD_SCULPT_CUSTOM, data);
}

// ---------------------------------------------------------------- ActivityDMX, ActivityDoodle

JNIEXPORT void JNICALL
Java_com_dorneto_h803wifi_ActivityDMX_SendDMX(JNIEnv *env, jobject, jbyteArray buffer, jint wid) {
    sendFrame(CMD_DMX, fromArray(env, buffer, wid > 0 ? wid * 3 : 0));
}

JNIEXPORT void JNICALL
Java_com_dorneto_h803wifi_ActivityDoodle_SetDoodle(JNIEnv *env, jobject, jbyteArray buffer, jint len) {
    sendFrame(CMD_DOODLE, fromArray(env, buffer, len > 0 ? len * 3 : 0));
}

// ---------------------------------------------------------------- ActivityEdit

JNIEXPORT void JNICALL
Java_com_dorneto_h803wifi_ActivityEdit_AddAct(JNIEnv *env, jobject, jbyteArray buf, jint byteNum,
                                               jint actNum, jboolean loop, jstring actName) {
    Bytes data = fromArray(env, buf, byteNum);
    std::u16string name;
    if (actName != nullptr) {
        const jchar *c = env->GetStringChars(actName, nullptr);
        if (c != nullptr) {
            name.assign((const char16_t *) c, env->GetStringLength(actName));
            env->ReleaseStringChars(actName, c);
        }
    }
    if (actNum >= 0 && actNum < NAME_SLOTS) {
        std::lock_guard<std::mutex> lk(tableMx);
        names[actNum] = name;
    }
    std::string path;
    if (loop && data.size() > 22)
        path.assign((const char *) &data[22], strnlen((const char *) &data[22], data.size() - 22));
    std::vector<sockaddr_in> to = targets(true);
    int gen = ++sendGen;
    sendRet = 0;
    // Acts are sent one after another: a new send first waits for the one before it, whose
    // progress no longer shows in GetSendRet.
    std::lock_guard<std::mutex> lk(sendMx);
    std::thread *prev = sendThread;
    sendThread = new std::thread([=, data = std::move(data)]() mutable {
        if (prev != nullptr) {
            prev->join();
            delete prev;
        }
        bool ok = true;
        if (loop) {
            std::ifstream in(path, std::ios::binary);
            ok = in.good();
            if (ok)
                data.insert(data.end(), std::istreambuf_iterator<char>(in),
                            std::istreambuf_iterator<char>());
        }
        if (sendGen == gen) sendRet = 0;
        if (ok) ok = sendAct(gen, actNum, name, data, to);
        if (sendGen == gen) sendRet = ok ? -1 : -2;
    });
}

JNIEXPORT jint JNICALL
Java_com_dorneto_h803wifi_ActivityEdit_GetSendRet(JNIEnv *, jobject) {
    return sendRet;
}

}  // extern "C"
