/* rtos.h: Sample RTOS Kernel 1.1.0 */
#ifndef RTOS_H
#define RTOS_H
#define RTOS_VERSION 10100
void rtos_start(void);
#endif
